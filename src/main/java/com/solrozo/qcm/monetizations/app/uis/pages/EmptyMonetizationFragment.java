/*
 * Declares a page with no members of its own, so all its behaviour comes from
 * fragments.ProductPageBase.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

public class EmptyMonetizationFragment extends fragments.ProductPageBase {
}
