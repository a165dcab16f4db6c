/*
 * Holds a feedback-submission reply whose data is a single object rather than a list, carrying
 * only a success flag.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import lombok.Data;

@Data
@SuppressWarnings("WeakerAccess")
public class SendFeedbackResponseBody extends AbstractResponseStandardApi {

    private SendFeedbackResponseBodyData data;

    @Data
    public class SendFeedbackResponseBodyData {
        private boolean success;
    }

}
