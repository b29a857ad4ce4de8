package com.quasatro.core.utils;

/**
 * A package location and the key that opens it (null when not protected).
 */
public class UriKeyPair {
    public final String uri;
    public final String key;

    public UriKeyPair(String uri, String key) {
        this.uri = uri;
        this.key = key;
    }

    public String getUri() {
        return uri;
    }

    public String getKey() {
        return key;
    }
}
