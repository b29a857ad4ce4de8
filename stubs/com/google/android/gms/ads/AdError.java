package com.google.android.gms.ads;

/**
 * Stands in for the Mobile Ads AdError: a code, a message and a domain.
 */
public class AdError {
    public static final String UNDEFINED_DOMAIN = "undefined";
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Always null here because this stub takes no cause, while the Mobile Ads AdError can carry
     * one.
     */
    public AdError getCause() {
        return null;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + ", domain=" + domain + "}";
    }
}
