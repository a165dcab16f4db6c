/*
 * Carries a list of entries, each holding a LinkedChild array and a success flag.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.LinkedChild;

@Data
public class FetchLinkedChildrenResponseBody extends AbstractResponseStandardApi {
    private List<FetchLinkedChildrenResponseBodyData> data;

    @Data
    public class FetchLinkedChildrenResponseBodyData {

        /**
         * Defaults to null until set; no empty-array fallback is applied.
         */
        private LinkedChild[] linkedChildren;

        private boolean success;

    }

}
