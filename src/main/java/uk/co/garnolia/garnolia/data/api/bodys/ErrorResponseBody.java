package uk.co.garnolia.garnolia.data.api.bodys;

import lombok.Data;

@Data
public class ErrorResponseBody {
    String title;
    String message;
    int status;
    String code;
    ErrorResponseBodyDetails details;

    @Data
    public static class ErrorResponseBodyDetails {
        String context;
    }

    public String toString() {
        return message;
    }
}
