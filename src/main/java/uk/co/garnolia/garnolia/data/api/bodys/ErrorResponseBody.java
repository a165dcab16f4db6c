/*
 * Serializable error payload with a title, message, status, code and optional context details.
 */
package uk.co.garnolia.garnolia.data.api.bodys;

import java.io.Serializable;

import lombok.Data;

@Data
public class ErrorResponseBody implements Serializable {
    String title;
    String message;
    int status;
    String code;
    ErrorResponseBodyDetails details;

    @Data
    public static class ErrorResponseBodyDetails implements Serializable {
        String context;
    }

    /**
     * This replaces the Lombok-generated toString, so any string form of the error is just its
     * message, or "null" when the message is absent.
     */
    public String toString() {
        return message;
    }
}
