/*
 * Supplies the SkuProduct behind an object.
 */
package com.solrozo.qcm.monetizations.core;

public interface ProductSource {
    SkuProduct getProduct();
}
