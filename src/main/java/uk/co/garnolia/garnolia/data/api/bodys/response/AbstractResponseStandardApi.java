/*
 * Common base for response bodies, holding the error text, authentication and maintenance flags,
 * and an owner id.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import lombok.Getter;

public class AbstractResponseStandardApi {

    private String err;
    @Getter
    private boolean authenticated;
    @Getter
    private boolean maintenance;
    @Getter
    private long ownerId;

    public String getErr() {
        return this.err;
    }
}
