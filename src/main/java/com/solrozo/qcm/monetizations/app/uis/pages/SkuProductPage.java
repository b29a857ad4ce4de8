/*
 * Shows one subscription offer with a monthly SKU and an optional yearly one, and a sliding switch
 * chooses between them. The switch changes selectedSku, redraws the page and tells the selection
 * listener. refresh fills the title, the texts and a price split into whole and cent parts, and it
 * replaces price tokens in the description with computed values. bind can run before the view
 * exists, where refresh just returns false, so onViewCreated refreshes again once the views are
 * bound.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import common.ExerciseClickListener;
import common.Refreshable;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.resid.DrawableIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import widget.SlideListener;

import fragments.ProductPageBase;

import com.solrozo.qcm.monetizations.core.ProductSource;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import com.solrozo.qcm.utils.UriHelper;
import com.solrozo.qcm.views.SlidingSwitch;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkuProductPage extends ProductPageBase implements ProductSource, ExerciseClickListener, Refreshable {

    TextView        subtitleView;
    TextView       descriptionView;
    TextView         periodView;
    TextView       benefitsView;
    TextView            titleView;
    TextView     shortDescriptionView;
    TextView            priceView;
    TextView            centsView;
    SlidingSwitch  slidingSwitch;
    /**
     * Always one of monthlySku or yearlySku; formatPriceLabel tells them apart by identity.
     */
    SkuProduct        selectedSku;
    SkuProduct         monthlySku;
    SkuProduct          yearlySku;
    SelectionListener selectionListener;

    public static SkuProductPage create(SkuProduct product, SkuProduct product12) {
        SkuProductPage page = new SkuProductPage();
        page.bind(product,product12);
        return page;
    }

    /**
     * The first product becomes both the monthly and the selected SKU; the second may be null,
     * which hides the switch.
     */
    public void bind(SkuProduct product, SkuProduct product12) {
        this.selectedSku = product;
        this.monthlySku = product;
        this.yearlySku = product12;
        this.setTrackingName(product.info.productId);
        refresh();
    }
    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public boolean shouldRetainState() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.titleView = (TextView) findViewById(StringIds.titleView);
        this.shortDescriptionView= (TextView) findViewById(StringIds.shortDescriptionView);
        this.descriptionView= (TextView) findViewById(StringIds.infoView);
        this.benefitsView= (TextView) findViewById(StringIds.detailsView);
        this.subtitleView = (TextView) findViewById(StringIds.subtitleView);
        this.priceView = (TextView) findViewById(StringIds.priceView);
        this.centsView= (TextView) findViewById(StringIds.centsView);
        this.periodView= (TextView) findViewById(StringIds.periodView);
        this.slidingSwitch = (SlidingSwitch) findViewById(StringIds.slidingSwitch);
        subtitleView.setMovementMethod(new LinkMovementMethod());
        descriptionView.setMovementMethod(new LinkMovementMethod());
        benefitsView.setMovementMethod(new LinkMovementMethod());
        slidingSwitch.setSlideListener(new SlideListener() {
            @Override
            public void onSlideLeft() {
                selectedSku = monthlySku;
                refresh();
                // The listener is optional and is told after the page has been redrawn for the new
                // SKU.
                if(selectionListener != null){
                    selectionListener.onProductSelected(selectedSku);
                }

            }

            @Override
            public void onSlideRight() {
                selectedSku = yearlySku;
                refresh();
                if(selectionListener != null){
                    selectionListener.onProductSelected(selectedSku);
                }
            }
        });
        refresh();
    }

    @Override
    public boolean refresh() {
        if(!isViewCreated()){
            return false;
        }
        try {
            SkuProduct skuProduct = getProduct();
            titleView.setText(skuProduct.getTitle());
            this.shortDescriptionView.setText(Html.fromHtml(skuProduct.getShortDescription()));

            String formattedPrice = skuProduct.skuDetails.getPrice();
            // The display price is split on its comma: "4,99" gives "4" for the main text and "99"
            // for the cents.
            String[] splittedPrice = skuProduct.getDisplayablePrice().split(",");

            String description = skuProduct.getDescription();

            // Finds the first token such as "$price_P1M", whose suffix after "$price_" is a period
            // to express the price in.
            Pattern tokensPatn = Pattern.compile("(\\$price_P\\w*)");
            Matcher m = tokensPatn.matcher(description);
            if(m.find()){
                String period = m.group(0);
                if(period != null){
                    String offerPeriod = skuProduct.skuDetails.getSubscriptionPeriod();
                    String replaced = period.replaceFirst("\\$price_","");
                    String code = skuProduct.skuDetails.getPriceCurrencyCode();
                    String[] ts = formattedPrice.trim().split("\\s");
                    // A currency symbol after a space in the formatted price replaces the currency
                    // code, so "47,99 €" gives "€".
                    if(ts.length > 1){
                        code = ts[1];
                    }
                    long monthsPeriod = UriHelper.periodToDuration(offerPeriod,TimeUnit.MILLISECONDS);
                    long targethPEeriod = UriHelper.periodToDuration(replaced,TimeUnit.MILLISECONDS);
                    // Scales the price by target period over offer period; if these are in a ratio
                    // of 1 to 12, 47990000 micros gives 399.9 cents, truncated to 3.99, shown as
                    // "3,99 €".
                    float price = (float) targethPEeriod * skuProduct.skuDetails.getPriceAmountMicros();

                    // Price for the target period, truncated to two decimals
                    float replacementPrice = (int)(price/monthsPeriod/1E06F*100.0F)/100.0F;
                    String replacement = replacementPrice+" "+code;
                    description = description.replace(period,replacement.replaceFirst("\\.",","));
                }
            }

            // Runs after the period tokens are replaced; doing it first would turn "$price_P1M"
            // into the price followed by "_P1M".
            description = description.replace("$price",formattedPrice).replace("$duration",getDurationText());
            this.descriptionView.setText(Html.fromHtml(description));

            this.benefitsView.setText(Html.fromHtml(skuProduct.getSubtitle()));
            this.subtitleView.setText(Html.fromHtml(skuProduct.getLongDescription()));
            this.priceView.setText(splittedPrice[0]);
            this.periodView.setText(formatPriceLabel());
            // Prices with more than 3 characters in their main part use the large text size.
            int textSize = splittedPrice[0].length()>3?DrawableIds.textSizeLarge:DrawableIds.textSizeSmall;

            this.priceView.setTextSize(this.getResources().getDimensionPixelSize(textSize)/this.getResources().getDisplayMetrics().density);
            if(splittedPrice.length >1){
                try {
                    centsView.setVisibility(View.VISIBLE);
                }catch (Exception e){
                    return false;
                }
                String cents = splittedPrice[1];
                // A single cent digit is padded, so "4,5" shows ",50".
                if(cents.length() == 1){
                    cents = cents+"0";
                }
                this.centsView.setText(","+cents);
            }else{
                centsView.setVisibility(View.GONE);
            }
            // Hides the switch when there is no yearly SKU; this method never shows it again.
            if(yearlySku == null){
                slidingSwitch.setVisibility(View.GONE);
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }

    private String getDurationText() {
        // Depends on the monthly SKU's period, not the selected one: "P1M" in any case gives one
        // month, anything else one year.
        if("P1M".equalsIgnoreCase(monthlySku.skuDetails.getSubscriptionPeriod())){
            return "1"+getString(ResourceIds.periodMonth);
        }else{
            return "1"+getString(ResourceIds.periodYear);
        }
    }

    private String getPeriodLabel() {
        if("P1M".equalsIgnoreCase(monthlySku.skuDetails.getSubscriptionPeriod())){
            return getString(ResourceIds.periodMonth);
        }else{
            return getString(ResourceIds.periodYear);
        }
    }

    private String formatPriceLabel() {
        StringBuilder valueView = new StringBuilder();
        valueView.append(selectedSku.getCurrency());
        // "/" marks the monthly SKU and "~" the yearly one, followed by the period label.
        valueView.append(selectedSku == monthlySku ? "/" : "~");
        valueView.append(getPeriodLabel());
        String value= valueView.toString();
        return value;
    }

    @Override
    public SkuProduct getProduct() {
        return selectedSku;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setMenuResource(MenuIds.productMenu);
    }

    @Override
    public void onPageStarted() {
    }


    @Override
    public void onPageStopped() {
    }
    public static interface SelectionListener{
        void onProductSelected(SkuProduct sku);
    }
}
