/*
 * Builds the request that asks for a call during a parents evening. The head identifies the user
 * by uuid and session key, with the command ParentsEveningCallRequest. The body carries the
 * content id, a contact name, time and number, and free-text notes, all as strings.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class PemCallRequestAlternateRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    public PemCallRequestAlternateRequestBody(String uuid, String appSessionKey, String contentId, String childName,
                                              String timeToCall, String phoneNumber, String notes) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        body.setContentId(contentId);
        // The body field names differ from the parameters: childName fills contactName, timeToCall
        // fills contactTime and phoneNumber fills contactNumber.
        body.setContactName(childName);
        body.setContactTime(timeToCall);
        body.setContactNumber(phoneNumber);
        body.setNotes(notes);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "ParentsEveningCallRequest";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private String contentId = "";
        private String contactName = "";
        private String contactTime = "";
        private String contactNumber = "";
        private String notes = "";
    }
}
