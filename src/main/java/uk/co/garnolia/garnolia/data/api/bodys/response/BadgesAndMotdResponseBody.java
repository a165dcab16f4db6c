/*
 * Maps a response whose data list pairs a Motd with Badges in each entry, alongside the shared
 * status fields.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.Badges;
import uk.co.garnolia.garnolia.data.orm.models.Motd;

@Data
public class BadgesAndMotdResponseBody extends AbstractResponseStandardApi {
    private List<BadgesAndMotdResponseBodyData> data;

    @Data
    public class BadgesAndMotdResponseBodyData {

        private Motd motd;
        /**
         * Reads the JSON key unread into this field.
         */
        @SerializedName("unread")
        private Badges badges;


    }
}
