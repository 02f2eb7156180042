package com.zalvafen.sdk_auth_ui.security;

/**
 * An error of a request, a reply or a local step, with its code. Unchecked, so callers may catch
 * it where the methods declare nothing.
 */
public class ApiException extends RuntimeException {

    private final int code;

    public ApiException(int code) {
        this("error " + code, code);
    }

    public ApiException(String message, int code) {
        super(message);
        this.code = code;
    }

    public ApiException(String message) {
        this(message, -1);
    }

    public int getCode() {
        return code;
    }
}
