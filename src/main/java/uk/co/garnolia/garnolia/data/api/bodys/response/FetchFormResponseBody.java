/*
 * Carries entries that each pair a Form with a formSentToId string.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.Form;

@Data
public class FetchFormResponseBody extends AbstractResponseStandardApi {
    private List<FetchFormResponseBodyData> data;

    /**
     * The inner class is non-static, so its instances need an enclosing FetchFormResponseBody.
     */
    @Data
    public class FetchFormResponseBodyData extends AbstractResponseStandardApi {
        private String formSentToId;
        private Form form;
    }

}
