/*
 * Shows purchasable subscription products as pager tabs followed by one trailing free-version
 * page, and makes the pay button either launch a purchase or switch to the free distribution.
 * onCreate wires the views and calls fetchProducts, whose progress dialog stays until the fetch
 * ends or the user cancels it, which also closes the screen. A non-empty result goes to
 * applyProducts; an empty result or an exception goes to notifyErrorHappened, which offers retry,
 * close or, when Google billing itself is unreachable, continuing with the free page only.
 * PageAdapter holds the product list, and onClick and onPageSelected both treat index getCount() -
 * 1 as the free page.
 */
package com.solrozo.qcm.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;
import com.solrozo.qcm.dialogs.DialogFactory;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.BillingManager;
import com.solrozo.qcm.monetizations.BillingProduct;
import com.solrozo.qcm.monetizations.BillingTools;
import com.solrozo.qcm.pages.BillingProductPage;
import com.google.android.material.tabs.TabLayout;

import istat.android.freedev.pagers.pages.Page;

import java.util.ArrayList;
import java.util.List;

public class BillingProductActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    ViewPager viewPager;
    Button payButton;
    TextView pageCommentTextView;
    TabLayout tabLayout;

    /**
     * Null until applyProducts runs; onClick and onPageSelected both read it.
     */
    PageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_product);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        payButton = (Button) findViewById(R.id.payButton);
        pageCommentTextView = (TextView) findViewById(R.id.pageCommentTextView);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        payButton.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
        fetchProducts();
    }

    void fetchProducts() {

        // A new dialog is made on each call, so a retry from the error dialog shows a fresh one.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.message_collecting_available_products));
        // Outside taps cannot cancel the wait; a back press still can, which runs the cancel
        // listener set below.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        final BillingManager.FetchBillingProductProcess process = (BillingManager.FetchBillingProductProcess) QcmMaker.getInstance().getBillingProductManager().fetchSubscriptionProducts()
                .then(zes -> {
                    // A null or empty list is turned into an IllegalStateException so that both
                    // failure paths end in the same error dialog.
                    if (zes != null && !zes.isEmpty()) {
                        applyProducts(zes);
                    } else {
                        notifyErrorHappened(new IllegalStateException("No products currently available"));
                    }
                })
                .catchException(throwable -> {
                    notifyErrorHappened(throwable);

                })
                .finish(zes -> {
                    // Runs after either outcome; the dialog is dismissed only while the activity
                    // is alive and the dialog is still showing.
                    if (!isFinishing() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                });
        // Cancelling the wait stops a running fetch and closes the whole activity rather than
        // leaving an empty pager.
        progressDialog.setOnCancelListener(dialog -> {

            if (process != null && process.isRunning())
                process.cancel();
            finish();

        });


    }

    /**
     * Picks the dialog text and buttons from the error type: any throwable that is not a
     * BillingManager.Error, or carries another code, keeps the generic message with retry and
     * close.
     */
    private void notifyErrorHappened(Throwable throwable) {

        Integer errorDisplay = R.drawable.ic_action_white_warning;
        String title = getString(R.string.title_error);
        String message = getString(R.string.message_error_getting_products);

        boolean googleBillingAvailable = true;
        String[] choices = new String[]{getString(R.string.action_retry), getString(R.string.action_close)};
        if (throwable instanceof BillingManager.Error) {
            int errorCode = ((BillingManager.Error) throwable).getCode();
            // Billing counts as unavailable only for CODE_BILLING_UNAVAILABLE or
            // CODE_SERVICE_DISCONNECTED; any other billing code keeps the generic retry path.
            googleBillingAvailable = !(errorCode == BillingManager.Error.CODE_BILLING_UNAVAILABLE || errorCode == BillingManager.Error.CODE_SERVICE_DISCONNECTED);
            if (!googleBillingAvailable) {
                message = getString(R.string.message_error_connecting_google_billing_service);
                choices = new String[]{getString(R.string.action_continue), getString(R.string.action_close), getString(R.string.action_retry)};
            }
        }

        final boolean finalGoogleBillingAvailable = googleBillingAvailable;
        DialogFactory.showMessage(BillingProductActivity.this, errorDisplay, title, message, choices, new Dialog.EventClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {
                // With billing available, positive or neutral refetches; without it, neutral
                // refetches and positive continues with an empty list, so the pager holds only the
                // free page. Any other button closes the activity.
                if (which == DialogInterface.BUTTON_NEUTRAL || (which == DialogInterface.BUTTON_POSITIVE && finalGoogleBillingAvailable)) {
                    fetchProducts();
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    applyProducts(new ArrayList<>());
                } else {
                    close();
                }
            }
        });

    }

    private void close() {
        finish();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void applyProducts(List<BillingProduct> products) {

        // Builds a new adapter each time, so a retry after an error replaces whatever the pager
        // showed before.
        viewPager.setAdapter(mAdapter = new PageAdapter(getSupportFragmentManager(), products));
        tabLayout.setupWithViewPager(viewPager);
        // Called by hand because the pager does not report its first page on setAdapter. With an
        // empty list, for example, getCount() is 1, so position 0 is the last index and gets the
        // free-version text and button.
        onPageSelected(0);
    }

    /**
     * Page for the free tier that shows three HTML strings with clickable links plus a currency
     * label.
     */
    public static class FreeProductPage extends Page {
        TextView textViewDescription, textViewSubDescription, textViewComment, textViewCurrencyPeriod;
        /**
         * Default label used when the page is built without newPage; newPage overwrites it.
         */
        String currency = "$US";

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.content_page_product_free);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
            super.onViewCreated(view, bundle);
            textViewDescription = (TextView) findViewById(R.id.textViewDescription);
            textViewSubDescription = (TextView) findViewById(R.id.textViewSubDescription);
            textViewCurrencyPeriod = (TextView) findViewById(R.id.textViewCurrencyPeriod);
            textViewComment = (TextView) findViewById(R.id.textViewComment);


            textViewComment.setMovementMethod(new android.text.method.LinkMovementMethod());
            textViewDescription.setMovementMethod(new android.text.method.LinkMovementMethod());
            textViewSubDescription.setMovementMethod(new android.text.method.LinkMovementMethod());

            textViewDescription.setText(Html.fromHtml(getString(R.string.message_description_product_free)));
            textViewSubDescription.setText(Html.fromHtml(getString(R.string.message_sub_description_product_free)));
            textViewComment.setText(Html.fromHtml(getString(R.string.message_comment_free)));
            textViewCurrencyPeriod.setText(currency);
        }

        /**
         * Sets the currency before the page's views exist, so onViewCreated picks it up.
         */
        public static FreeProductPage newPage(String currency) {
            FreeProductPage productPage = new FreeProductPage();
            productPage.currency = currency;
            return productPage;
        }
    }

    static void start(Context context) {
        Intent pay = new Intent(context, BillingProductActivity.class);
        // NEW_TASK lets a non-activity context start this screen; combined with MULTIPLE_TASK it
        // starts a new task on each launch.
        pay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(pay);

    }

    @Override
    public void onClick(View v) {
        if (v == payButton) {

            // Indices below the last one are product pages, whose SKU and type go to
            // PurchaseActivity with no result URIs and request code -1, so no result comes back.
            // The last index starts the classic distribution instead.
            if (viewPager.getCurrentItem() < mAdapter.getCount() - 1) {
                BillingProduct product = ((BillingProductPage) mAdapter.getItem(viewPager.getCurrentItem())).getProduct();
                PurchaseActivity.start(this, product.getSku(), product.getSkuType(), null, null, -1);
            } else {
                QcmMaker.startClassicDistribution();
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // On the free page, the button wording depends on whether the classic distribution is
        // already installed.
        if (position == mAdapter.getCount() - 1) {
            pageCommentTextView.setText(R.string.message_comment_keep_using_free);
            payButton.setText(QcmMaker.isClassicDistributionInstalled() ? R.string.action_use_free_version : R.string.action_get_free_version);
        } else {
            pageCommentTextView.setText(R.string.message_subscription_working_explanation);
            if (position == 0) {
                // Position 0 gets a label with that product's duration indicator, and other
                // product pages get the monthly-subscription label; with two products, that gives
                // 0 duration, 1 monthly, 2 free.
                payButton.setText(getString(R.string.action_activate_license_for_period, BillingTools.getDurationIndicator(this, mAdapter.products.get(position))));
            } else {
                payButton.setText(R.string.action_activate_monthly_subscription);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Inner rather than static so getPageTitle can read the activity's strings.
     */
    class PageAdapter extends FragmentPagerAdapter {

        List<BillingProduct> products;

        public PageAdapter(FragmentManager fm, List<BillingProduct> products) {
            super(fm);
            this.products = products;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Positions past the list map to the free page, whose currency comes from the first
            // product, or "USD" when there are none.
            if (position < this.products.size()) {
                return BillingProductPage.newPage(this.products.get(position));
            } else {
                return FreeProductPage.newPage((products != null && !products.isEmpty()) ? products.get(0).getCurrency() : "USD");
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Product tabs are titled with the product's info tag, and the extra tab with the
            // free-period text.
            if (position < products.size())
                return products.get(position).info.tag;
            else
                   return BillingProductActivity.this.getString(R.string.text_period_free);
        }

        @Override
        public int getCount() {
            // One page more than the products, so even an empty list yields the single free page.
            return products.size() + 1;
        }
    }
}
