/*
 * Maps a response whose data is a single object rather than a list, and that object holds two
 * Connection lists.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.Connection;

@Data
public class ConnectionsResponseBody extends AbstractResponseStandardApi {
    private ConnectionsResponseBodyData data;

    @Data
    public class ConnectionsResponseBodyData {
        private List<Connection> apps;
        /**
         * Filled from the JSON key connection.
         */
        @SerializedName("connection")
        private List<Connection> connections;
    }
}
