package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Mobile Ads AdRequest: the targeting of an ad request.
 */
public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int ERROR_CODE_APP_ID_MISSING = 8;

    private final List<String> keywords;
    private final String contentUrl;
    private final Bundle extras;

    AdRequest(Builder b) {
        keywords = new ArrayList<>(b.keywords);
        contentUrl = b.contentUrl;
        extras = new Bundle(b.extras);
    }

    /**
     * Returns a List that keeps duplicate keywords in the order added, while the Mobile Ads
     * AdRequest returns them as a Set.
     */
    public List<String> getKeywords() {
        return keywords;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public Bundle getCustomTargeting() {
        return extras;
    }

    public static class Builder {
        final List<String> keywords = new ArrayList<>();
        String contentUrl;
        final Bundle extras = new Bundle();

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder setContentUrl(String url) {
            contentUrl = url;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
