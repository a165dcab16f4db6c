/*
 * Holds a waiting-list request made of an sid, a student id and a head that carries only a fixed
 * device value.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

public class WaitingListRequestBody {

    @Data
    private class Head {
        private String device = "android-1-250011566";
    }

    Head head = new Head();
    String sid;
    String studentId;

    public WaitingListRequestBody(String sid, String studentId) {
        this.sid = sid;
        this.studentId = studentId;
    }
}
