/*
 * Shows one subscription product. The fragment holds a SkuProduct, and refreshContent writes its
 * title, HTML texts, split price and currency-per-period label into the views. setProduct may run
 * before the fragment is added, as it does from newInstance, so refreshContent returns early then;
 * onViewCreated runs it again once the views are found. The period wording comes from the SKU
 * details' subscription period, where only "P1M" counts as a month.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import common.ExerciseClickListener;
import common.Refreshable;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import resources.Menus;
import resources.Strings;
import resources.ViewIds;

import com.solrozo.qcm.monetizations.core.ProductSource;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import com.solrozo.qcm.views.SlidingSwitch;

import fragments.ProductPageBase;

public class PremiumPlanFragment extends ProductPageBase implements ProductSource, ExerciseClickListener, Refreshable {

    TextView titleView;
    TextView shortDescriptionView;
    TextView descriptionView;
    TextView featuresView;
    TextView termsView;
    TextView priceView;
    TextView centsView;
    TextView currencyView;
    SlidingSwitch switchView;

    SkuProduct product;

    /**
     * Builds "currency/period", for example the product currency followed by "/" and the month
     * label for a P1M subscription.
     */
    private String formatCurrencyPeriod() {
        StringBuilder builder = new StringBuilder();
        builder.append(product.getCurrency());
        builder.append("/");
        builder.append(getPeriodLabel());
        return builder.toString();
    }

    /**
     * Yields "1" directly followed by the month or year label; the result fills the $duration
     * placeholder in the description.
     */
    private String formatPeriodPrice() {
        StringBuilder builder = new StringBuilder();
        builder.append("1");
        if ("P1M".equalsIgnoreCase(product.skuDetails.getSubscriptionPeriod())) {
            builder.append(getString(Strings.month));
        } else {
            builder.append(getString(Strings.year));
        }
        return builder.toString();
    }

    private String getPeriodLabel() {
        // Any period other than "P1M" (ignoring case), including a null one, is treated as a year.
        if ("P1M".equalsIgnoreCase(product.skuDetails.getSubscriptionPeriod())) {
            return getString(Strings.month);
        } else {
            return getString(Strings.year);
        }
    }

    public static PremiumPlanFragment newInstance(SkuProduct product) {
        final PremiumPlanFragment fragment = new PremiumPlanFragment();
        fragment.setProduct(product);
        return fragment;
    }

    @Override
    public boolean showsToolbar() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) findViewById(ViewIds.title);
        shortDescriptionView = (TextView) findViewById(ViewIds.shortDescription);
        descriptionView = (TextView) findViewById(ViewIds.description);
        featuresView = (TextView) findViewById(ViewIds.info);
        termsView = (TextView) findViewById(ViewIds.terms);
        priceView = (TextView) findViewById(ViewIds.price);
        centsView = (TextView) findViewById(ViewIds.priceDecimals);
        currencyView = (TextView) findViewById(ViewIds.currency);
        switchView = (SlidingSwitch) findViewById(ViewIds.switchView);

        termsView.setMovementMethod(new LinkMovementMethod());
        descriptionView.setMovementMethod(new LinkMovementMethod());
        featuresView.setMovementMethod(new LinkMovementMethod());

        this.refreshContent();
    }

    /**
     * Also sets the page title from the product info, so the product must not be null here.
     */
    public void setProduct(SkuProduct product) {
        this.product = product;
        setTitle(product.info.title);
        this.refreshContent();
    }

    @Override
    public boolean refreshContent() {
        // Views are only looked up in onViewCreated, so a call made before the fragment is added
        // does nothing and returns false.
        if (!isAdded()) return false;
        SkuProduct product = this.getProduct();
        titleView.setText(product.getTitle());
        shortDescriptionView.setText(Html.fromHtml(product.getShortDescription()));
        // The displayable price is split at the comma into a whole part and decimals; for example
        // "4,9" gives "4" and "9".
        String[] prices = product.getDisplayablePrice().split(",");

        // The $price and $duration placeholders in the product description are replaced by the
        // store price and the formatted period before HTML parsing.
        descriptionView.setText(Html.fromHtml(
                product.getDescription()
                        .replace("$price", product.skuDetails.getPrice())
                        .replace("$duration", formatPeriodPrice())
        ));

        featuresView.setText(Html.fromHtml(product.getFeatures()));
        termsView.setText(Html.fromHtml(product.getTerms()));

        priceView.setText(prices[0]);
        currencyView.setText(formatCurrencyPeriod());

        if (prices.length > 1) {
            centsView.setVisibility(View.VISIBLE);
            String cents = prices[1];
            // A single decimal digit is padded, so "9" is shown as ",90"; a price with no comma
            // hides the decimals view entirely.
            if (cents.length() == 1) {
                cents += "0";
            }
            centsView.setText("," + cents);
        } else {
            centsView.setVisibility(View.GONE);
        }
        // The sliding switch is hidden on every refresh.
        switchView.setVisibility(View.GONE);
        return true;
    }

    @Override
    public SkuProduct getProduct() {
        return product;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuId(Menus.premiumPlan);
    }

    @Override
    public void scrollToTop() {
        //nothing
    }

    @Override
    public void onReset() {
        //nothing
    }
}
