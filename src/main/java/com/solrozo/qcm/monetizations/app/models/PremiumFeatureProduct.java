/*
 * Presents a billing SkuProduct as a ProductDetails for a premium feature by forwarding most
 * getters to the wrapped product. It adds two fallbacks: a description that falls back to the
 * short description, and an icon URI that prefers the one given at construction.
 */
package com.solrozo.qcm.monetizations.app.models;

import com.solrozo.qcm.monetizations.core.ProductDetails;
import com.solrozo.qcm.monetizations.core.SkuProduct;

public class PremiumFeatureProduct implements ProductDetails {

    final SkuProduct billingProduct;
    final String iconUri;

    public PremiumFeatureProduct(SkuProduct billingProduct) {
        // The icon comes from billingProduct.info, so a null billingProduct throws a
        // NullPointerException here.
        this(billingProduct, billingProduct.info.getIcon());
    }

    public PremiumFeatureProduct(SkuProduct billingProduct, Object iconUri) {
        this.billingProduct = billingProduct;
        // A non-null icon object is stored as its toString() text; null makes getIconUri ask the
        // product instead.
        this.iconUri = iconUri!=null?iconUri.toString():null;
    }

    @Override
    public float getContentLength() {
        return billingProduct.getContentLength();
    }

    @Override
    public String getCurrency() {
        return billingProduct.getCurrency();
    }

    public float getAmount() {
        return billingProduct.getPriceValue();
    }

    @Override
    public String getDescription() {
        String desc = billingProduct.getDescription();
        // A null description is replaced by the short description, so callers get one whenever the
        // product has either.
        if(desc == null) desc = getShortDescription();
        return desc;
    }

    @Override
    public String getDisplayablePrice() {
        return billingProduct.getDisplayablePrice();
    }

    @Override
    public String getIconUri() {
        String super_ = iconUri;
        // The icon given at construction takes precedence over the product's icon URI.
        return super_ == null ?billingProduct.getIconUri():super_;
    }

    @Override
    public String getShortDescription() {
        return billingProduct.getShortDescription();
    }

    @Override
    public String getSku() {
        return billingProduct.getSku();
    }

    @Override
    public String getSkuType() {
        return billingProduct.getSkuType();
    }

    public String getSubDescription() {
        return billingProduct.getSubtitle();
    }

    @Override
    public String getTitle() {
        return billingProduct.getTitle();
    }

    public SkuProduct getBillingProduct() {
        return billingProduct;
    }
}
