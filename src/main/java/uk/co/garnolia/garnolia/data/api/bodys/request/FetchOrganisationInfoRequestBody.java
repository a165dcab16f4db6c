/*
 * Builds the head/body payload for the FetchOrganisationInfo command, carrying the caller's uuid
 * and session key in the head and the requested organisation id in the body.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;

@Data
public class FetchOrganisationInfoRequestBody {
    private Head head;
    private Body body;

    public FetchOrganisationInfoRequestBody(String uuid, String appSessionKey, String organisationId){
        head = new Head();
        body = new Body();

        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);

        body.setOrgId(organisationId);
    }

    @Data
    private class Head{
        private String appSessionKey = "";
        private String appType = "feed";
        private String command = "FetchOrganisationInfo";
        private String output = "json";
        private String uuid = "";
        private String device = "android-1-250011566";
    }

    @Data
    private  class Body{
        /**
         * Starts as an empty string and is replaced by the constructor's organisationId argument.
         */
        private String orgId = "";
    }
}
