/*
 * Maps a response whose data entries are kept as untyped objects.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;

@Data
public class EventResponseResponseBody extends AbstractResponseStandardApi {
    private List<Object> data;
}
