/*
 * Builds the CreateAbsence command envelope. The constructor puts the uuid and session key into
 * the head, and the student id, start date, reason, length, time of day and extra information into
 * the body. The other head fields keep their fixed values.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class CreateAbsenceRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    /**
     * Each argument goes straight through a Lombok setter, so a null string replaces its
     * empty-string default instead of keeping it.
     */
    public CreateAbsenceRequestBody(String uuid, String appSessionKey, String studentId, String startDate, String reason,
                                    int length, String timeOfDay, String additionalInfo) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        // The studentId argument is stored under the field name studentUserId.
        body.setStudentUserId(studentId);
        body.setStartDate(startDate);
        body.setReason(reason);
        body.setLength(length);
        body.setTimeOfDay(timeOfDay);
        body.setAdditionalInfo(additionalInfo);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "CreateAbsence";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private String studentUserId = "";
        /** yyyy-MM-dd */
        private String startDate = "";
        private String reason = "";
        /**
         * This is the only body field without a default; it is always set from the constructor's
         * int argument.
         */
        private int length;
        private String timeOfDay = "";
        private String additionalInfo = "";
    }
}
