/*
 * Shows one billing product: its title, texts, price and a currency/period label. The product can
 * be set before the view exists. setBillingProduct stores it and sets the page title. refresh
 * fills the views, and onViewCreated binds them and calls refresh again.
 */
package com.solrozo.qcm.pages;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrozo.qcm.R;
import com.solrozo.qcm.monetizations.BillingProduct;

import istat.android.freedev.pagers.pages.Page;

public class BillingProductPage extends Page {
    BillingProduct billingProduct;
    TextView textViewTitle;
    TextView textViewDescription;
    TextView textViewSubDescription;
    TextView textViewComment;
    TextView textViewLittleExplanation;
    TextView textViewPrice, textViewCurrencyPeriod;

    /**
     * The product is set before any view exists, so the views are filled later by onViewCreated.
     */
    public static BillingProductPage newPage(BillingProduct product) {
        BillingProductPage productPage = new BillingProductPage();
        productPage.setBillingProduct(product);
        return productPage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_page_product);
    }

    /**
     * The page title is set at once, but the views are filled only if the page is ready.
     */
    public void setBillingProduct(BillingProduct billingProduct) {
        this.billingProduct = billingProduct;
        setTitle(billingProduct.info.title);
        refresh();
    }

    private void refresh() {
        // While the page is not ready the views may be unbound, so nothing is written until
        // onViewCreated calls refresh again.
        if (!isReady())
            return;
        textViewTitle.setText(billingProduct.getTitle());
        textViewLittleExplanation.setText(Html.fromHtml(billingProduct.getShortDescription()));
        // In the description, "$price" becomes the SKU's price and "$duration" becomes
        // getDurationIndicator(). For example, "Only $price for $duration" becomes "Only " + price
        // + " for 1" + the per-month string.
        textViewDescription.setText(Html.fromHtml(billingProduct.getDescription()
                .replace("$price", billingProduct.skuDetails.getPrice())
                .replace("$duration", getDurationIndicator())));
        textViewSubDescription.setText(Html.fromHtml(billingProduct.getSubDescription()));
        textViewComment.setText(Html.fromHtml(billingProduct.getComment()));
        textViewPrice.setText(billingProduct.getDisplayablePrice());
        textViewCurrencyPeriod.setText(getCurrencyPeriodIndicator());
    }

    /**
     * For example, a currency of "EUR" with period "P1M" gives "EUR/" followed by the per-month
     * string.
     */
    private String getCurrencyPeriodIndicator() {
        return billingProduct.getCurrency() + "/" + getPeriodIndicator();
    }

    private String getPeriodIndicator() {
        // Only "P1M", in any case, counts as monthly; any other period, null included, falls to
        // yearly.
        if ("P1M".equalsIgnoreCase(billingProduct.skuDetails.getSubscriptionPeriod())) {
            return getString(R.string.text_per_month);
        }
        return getString(R.string.text_per_year);
    }

    private String getDurationIndicator() {
        if ("P1M".equalsIgnoreCase(billingProduct.skuDetails.getSubscriptionPeriod())) {
            // "1" is joined to the period string with no space in between.
            return "1" + getString(R.string.text_per_month);
        }
        return "1" + getString(R.string.text_per_year);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewLittleExplanation = (TextView) findViewById(R.id.textViewLittleExplanation);
        textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        textViewSubDescription = (TextView) findViewById(R.id.textViewSubDescription);
        textViewComment = (TextView) findViewById(R.id.textViewComment);
        textViewPrice = (TextView) findViewById(R.id.textViewPrice);
        textViewCurrencyPeriod = (TextView) findViewById(R.id.textViewCurrencyPeriod);
        // Only these three text views get link handling, so HTML links in the title, explanation
        // and price are not clickable.
        textViewComment.setMovementMethod(new android.text.method.LinkMovementMethod());
        textViewDescription.setMovementMethod(new android.text.method.LinkMovementMethod());
        textViewSubDescription.setMovementMethod(new android.text.method.LinkMovementMethod());
        // This covers a product set before the views were bound.
        refresh();
    }

    public BillingProduct getProduct() {
        return billingProduct;
    }
}
