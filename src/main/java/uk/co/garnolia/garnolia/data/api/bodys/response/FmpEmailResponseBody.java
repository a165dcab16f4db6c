/*
 * Wraps the reply to the email call as a list of entries, each pairing a success flag with a
 * message, with Lombok-generated accessors for both classes.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;

@Data
@SuppressWarnings("WeakerAccess")
public class FmpEmailResponseBody extends AbstractResponseStandardApi {

    private List<FmpEmailResponseBodyData> data;

    @Data
    public class FmpEmailResponseBodyData {
        private String  message;
        private boolean success;
    }
}
