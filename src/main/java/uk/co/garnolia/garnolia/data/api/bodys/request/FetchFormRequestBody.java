/*
 * Builds the envelope for both forms fetch commands. The command passed in overwrites the head's
 * default, so one class serves both fetchForm and fetchCompletedForm.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchFormRequestBody {

    private Head head = new Head();
    private Body body = new Body();

    /**
     * @param command "FormsFetchSentItem" (a form to fill in) or "FormsFetchResponse" (with the answers given)
     */
    public FetchFormRequestBody(String uuid, String appSessionKey, String formId, String command) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
        head.setCommand(command);

        // The form id is stored in body._id; Lombok names the setter set_id after that field.
        body.set_id(formId);
    }

    @Data
    private class Head {
        private String appSessionKey = "";
        private String appType = "feed";
        /**
         * Only a fallback: the single constructor always overwrites it with its command argument.
         */
        private String command = "FormsFetchSentItem";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private class Body {
        private String _id = "";
    }
}
