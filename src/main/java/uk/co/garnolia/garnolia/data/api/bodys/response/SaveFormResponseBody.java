/*
 * Wraps a form-save reply as a list of entries that each carry only a success flag, with accessors
 * generated by Lombok.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;

@Data
@SuppressWarnings("WeakerAccess")
public class SaveFormResponseBody extends AbstractResponseStandardApi {

    private List<SaveFormResponseBodyData> data;

    @Data
    public class SaveFormResponseBodyData {
        private boolean success;
    }
}
