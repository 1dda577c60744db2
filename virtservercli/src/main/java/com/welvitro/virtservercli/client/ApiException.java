/*
 * Carries a failed call to the server. The status-code constructor puts "HTTP <code>" in the
 * message and keeps the answer's body; the other two leave the body null.
 */
package com.welvitro.virtservercli.client;

/**
 * A failed call to the virt server: either an answer with a non-2xx status, or no answer at all.
 */
public class ApiException extends Exception {

    private String responseBody = null;

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public ApiException(int code, String responseBody) {
        super("HTTP " + code);
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
