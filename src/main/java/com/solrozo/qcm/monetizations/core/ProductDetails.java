/*
 * Describes a purchasable product for display: price, currency, size, description and billing
 * identifiers on top of an icon item.
 */
package com.solrozo.qcm.monetizations.core;

import com.quasatro.core.interfaces.IconItem;

public interface ProductDetails extends IconItem {
    String getCurrency();

    String getDisplayablePrice();

    float getContentLength();

    String getShortDescription();

    String getSku();

    String getSkuType();
}
