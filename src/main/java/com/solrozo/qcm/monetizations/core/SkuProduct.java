/*
 * Merges locally defined ProductInfo text with Play Billing SkuDetails price data for display.
 * Title and short description prefer the local values and fall back to the SkuDetails ones. The
 * name prefers the subscription period and falls back to the local productId. Price, currency, sku
 * and sku type come from SkuDetails, which may be null.
 */
package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.SkuDetails;
import com.quasatro.core.interfaces.IconItem;

import app.util2.StringUtils2;

/**
 * A wrapper to a {@link SkuDetails}
 */

public class SkuProduct implements IconItem, ProductDetails {
    public static final String SKU_TYPE_INAPP = "inapp";
    public static final String SKU_TYPE_SUBS = "subs";
    public static final String CONFIRMATION_TYPE_ACKNOWLEDGE = "acknowledge";
    public static final String CONFIRMATION_TYPE_CONSUME = "consume";
    /**
     * May be null; the getters that check it then return null or 0.
     */
    public final SkuDetails skuDetails;
    public final ProductInfo info;

    public SkuProduct(ProductInfo info, SkuDetails skuDetails) {
        this.info = info;
        this.skuDetails = skuDetails;
    }

    public String getName() {
        // Subscriptions give a period such as "P1M", which PriceLabels compares against. A null or
        // empty period falls back to info.productId.
        String result = skuDetails != null ? skuDetails.getSubscriptionPeriod() : null;
        if (result == null || result.length() == 0) {
            result = info.productId;
        }
        return result;
    }

    public float getPriceValue() {
        // Converts micros: 4990000 gives 4.99; with no details it returns 0.
        return skuDetails != null ? skuDetails.getPriceAmountMicros() / 1e6f : 0;
    }

    public String getLongDescription() {
        return info.longDescription;
    }

    public String getSubtitle() {
        return info.subtitle;
    }

    /**
     * The benefits of the plan, the text other pages show as its subtitle.
     */
    public String getFeatures() {
        // Reads the same info.subtitle as getSubtitle.
        return info.subtitle;
    }

    /**
     * The availability terms of the plan.
     */
    public String getTerms() {
        // Reads the same info.longDescription as getLongDescription.
        return info.longDescription;
    }

    @Override
    public float getContentLength() {
        return info.contentLength;
    }

    @Override
    public String getCurrency() {
        // Returns null without details.
        if (skuDetails == null) {
            return null;
        }
        // Splits the text on whitespace. With two parts the last one is used, with three or more
        // the second to last, e.g. "a b c" gives "b". With fewer than two parts it falls back to
        // skuDetails.getPriceCurrencyCode().
        final String[] parts = skuDetails.getPrice().split("\\s");
        return parts.length < 2 ? skuDetails.getPriceCurrencyCode() : parts[parts.length - (parts.length < 3 ? 1 : 2)];
    }

    @Override
    public String getDescription() {
        return info.description;
    }

    @Override
    public String getDisplayablePrice() {
        // The formatted amount has its dots turned into commas, so a text of "4.99" becomes
        // "4,99".
        return StringUtils2.doubleToString(skuDetails.getPriceAmountMicros() / 1e6).replace(".", ",");
    }

    @Override
    public String getIconUri() {
        // Built only from the icon value: text is used first, then an Integer resource id as a
        // decimal string, and otherwise null.
        String resolved = null;
        CharSequence stringValue = info.getIconText();
        if (stringValue != null) {
            resolved = stringValue.toString();
        } else {
            Integer id = info.getIconResId();
            if (id != null) {
                resolved = id.toString();
            }
        }
        return resolved;
    }

    @Override
    public String getShortDescription() {
        String result = info.shortDescription;
        if (result == null) {
            result = skuDetails != null ? skuDetails.getDescription() : null;
        }
        return result;
    }

    @Override
    public String getSku() {
        String result;
        // Comes only from SkuDetails, so it is null when the details are missing, whatever
        // info.sku holds.
        result = skuDetails != null ? skuDetails.getSku() : null;
        return result;
    }

    @Override
    public String getSkuType() {
        String result;
        result = skuDetails != null ? skuDetails.getType() : null;
        return result;
    }

    @Override
    public String getTitle() {
        String result = info.title;
        if (result == null) {
            result = skuDetails != null ? skuDetails.getTitle() : null;
        }
        return result;
    }

    /**
     * Locally defined product text and icon. The shorter constructors chain down to the full one,
     * defaulting iconValue and productId to null and contentLength to 1.0f.
     */
    public static class ProductInfo {
        public final String id;
        public final String iconUri;
        public final String title;
        public final String shortDescription;
        public final String description;
        public final String subtitle;
        public final String longDescription;
        public final String productId;
        final float contentLength;
        final Object iconValue;

        public final String sku;


        public ProductInfo(String sku, String id, String title, String iconUri, String shortDescription, String description, String subtitle, String longDescription) {
            this(sku, id, title, iconUri, shortDescription, description, subtitle, longDescription, null, null);
        }

        public ProductInfo(String sku, String id, String title, String iconUri, String shortDescription, String description, String subtitle, String longDescription, Object iconValue, String productId) {
            this(sku, id, title, iconUri, shortDescription, description, subtitle, longDescription, iconValue, productId, 1.0f);
        }

        public ProductInfo(String sku, String id, String title, String iconUri, String shortDescription, String description, String subtitle, String longDescription, Object iconValue, String productId, float contentLength) {
            this.sku = sku;
            this.id = id;
            this.iconValue = iconValue;
            this.title = title;
            this.iconUri = iconUri;
            this.shortDescription = shortDescription;
            this.description = description;
            this.subtitle = subtitle;
            this.longDescription = longDescription;
            this.productId = productId;
            this.contentLength = contentLength;
        }

        public Object getIcon() {
            return iconValue;
        }

        public Integer getIconResId() {
            // Returns the icon value only when it is an Integer.
            if (iconValue != null && iconValue instanceof Integer) {
                return (Integer) iconValue;
            }
            return null;
        }

        public CharSequence getIconText() {
            // Returns the icon value as a String only when it is a CharSequence; any other type
            // gives null.
            if (iconValue == null) {
                return null;
            }
            if (!(iconValue instanceof CharSequence)) {
                return null;
            }
            return iconValue.toString();
        }
    }

}
