/*
 * Returns "1 " followed by the month label when the product name is "P1M" in any case, and "1 "
 * followed by the other-period label otherwise.
 */
package com.solrozo.qcm.monetizations.core;

import android.content.Context;

import app.resid.ResourceIds;

public abstract class PriceLabels {
    public static String getPeriodLabel(Context context, SkuProduct sku) {
        return "P1M".equalsIgnoreCase(sku.getName()) ? "1 " + context.getString(ResourceIds.monthLabel) : "1 " + context.getString(ResourceIds.otherPeriodLabel);
    }
}
