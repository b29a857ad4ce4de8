/*
 * Shows a bottom sheet of ways to remove ads: two options paid in points, an in-app purchase, a
 * premium offer, and help and restore entries. createWithFlags stores a ChoiceListener and a flags
 * mask, then shows the sheet; onCreateView uses the flags and the active licence to pick visible
 * buttons, reads point costs from the event bus and loads the purchase price. For the three paid
 * options a click hands a promise to the ChoiceListener and runs the sheet's own request only if
 * it declines.
 */
package app.premium;

import promise.Promise;
import callbacks.ResultCallback;

import app.util.DefaultPromise;
import app.util.ParcelableHolder;
import app.util.Triplet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import app.events2.EventBus;
import app.util2.StringUtils;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.app.uis.activities.PurchaseActivity;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.Monetizations;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RemoveAdsBottomSheetDialog extends BottomSheetDialogFragment implements DialogInterface {
    public static interface ChoiceListener{
        /**
         * which is 0 for oneDayButton, 1 for hoursButton and 2 for noAdsButton; returning true
         * means the listener takes over and the sheet's own request does not run.
         */
        boolean onChoice(DialogInterface dialog, int which, Promise responder);
    }
    public static String TAG = "RemoveAdsBottomSheetDialog";
    private CharSequence message;

    ChoiceListener choiceListener;

    View rootView;
    TextView titleView;
    TextView oneDayButton;
    TextView noAdsButton;
    TextView hoursButton;
    TextView helpButton;
    TextView restoreButton;
    TextView premiumButton;
    private final List<OnCancelListener> cancelListeners = new ArrayList<>();
    private final List<Promise> pendingList = new ArrayList<>();
    private final List<OnDismissListener> dismissListeners = new ArrayList<>();

    // Bits: 1 hour option, 2 day option, 4 purchase option, 8 premium option, 0x10 hides help and restore options.
    int flags = 7;

    /**
     * One listener serves all six buttons and tells them apart by reference.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final FragmentActivity activity = getActivity();
            // Without an activity the click is ignored and the sheet stays open.
            if(activity == null)
                return ;

            // The promise exists before any request starts so it can go to the ChoiceListener; the
            // queue methods later bind it to the real request.
            final DefaultPromise promise = new DefaultPromise();

            Runnable task = null;
            int which = -1;
            if(v == oneDayButton){
                task = ()->queueLoadPrice(promise, activity);
                which = 0;
            }
            else if(v == hoursButton){
                task = ()->queueLicence(promise, activity);
                which = 1;
            }
            else if(v == noAdsButton){
                task = ()->queuePurchase(promise, activity);
                which = 2;
            }
            else if(v == helpButton){
                PriceFormatter.showHelp(activity);
            }
            else if(v == premiumButton){
                Monetizer.showPremiumOffer(activity);
            }else if(v == restoreButton){
                PriceFormatter.showRestore(activity);
            }
            // The sheet closes on every click that gets this far, after help, premium or restore
            // have already run.
            dismiss();
            // which stays -1 for help, premium and restore, so only the paid options reach here.
            // Example: a noAdsButton click with no listener calls queuePurchase at once.
            if( task != null && which >= 0) {
                if (choiceListener == null || !choiceListener.onChoice(getDialog(), which, promise)) {
                    task.run();
                }
            }
        }

        private static void showToast(FragmentActivity activity, Integer result){
            if(!activity.isFinishing()) {
                ToastHelper.makeToast(activity, activity.getString(ResourceIds.message_processing) + "...", Toast.LENGTH_SHORT).show();
            }
        }
        private static void queueLoadPrice(DefaultPromise promise, FragmentActivity activity){
            // The promise is bound to the chain that includes the toast step, not to the bare
            // request.
            promise.bindTo(PremiumDialogs.requestAdsQuietness(activity)
                    .then((res)->showToast(activity, (Integer) res)));
        }
        private static void queueLicence(DefaultPromise promise, FragmentActivity activity){
            promise.bindTo(PremiumDialogs.requestPremiumPass(activity));
        }
        private static void queuePurchase(DefaultPromise promise, FragmentActivity activity){
            // Buys the product id request_no_ads, the same id whose price showPrice displays.
            promise.bindTo(PurchaseActivity.purchaseForResult(activity, "request_no_ads", "inapp"));
        }
    };

    private
    void showPrice(FragmentActivity map, PremiumFeatureProduct price){
        // This can run after an asynchronous product load, so a finishing activity is left
        // untouched. Example: price 0.99 with currency USD puts 0.99 USD into the option text.
        if(!map.isFinishing()) {
            if(price != null){
                noAdsButton.setVisibility(View.VISIBLE);
                noAdsButton.setText(Html.fromHtml(getString(ResourceIds.remove_ads_purchase_option, price.getDisplayablePrice()+" "+price.getCurrency())));
            }
            else
                noAdsButton.setVisibility(View.GONE);
        }
    }

    private static void deliverProduct(ResultCallback results, BillingProductManager manager, Triplet t){
        // Looks the product up again once the product source resolves, so a product that is still
        // missing reaches showPrice as null and hides the button.
        results.onResult(manager.getPremiumProduct("request_no_ads"));
    }
    public static RemoveAdsBottomSheetDialog create(FragmentActivity activity){
        return createWithListener(activity, null);
    }
    public static RemoveAdsBottomSheetDialog createWithListener(FragmentActivity activity, ChoiceListener listener){
        return createWithFlags(activity, listener, null);
    }
    public static RemoveAdsBottomSheetDialog createWithFlags(FragmentActivity activity, ChoiceListener listener, Integer flags){
        // A null flags keeps the default 7; the fields are set before show because onCreateView,
        // which reads them, runs afterwards.
        RemoveAdsBottomSheetDialog dialog = new RemoveAdsBottomSheetDialog();

        dialog.choiceListener = listener;
        if(flags != null){
            dialog.flags = flags;
        }

        dialog.show(activity.getSupportFragmentManager(), TAG);

        return dialog;
    }

    public boolean addCancelListener(OnCancelListener listener){
        if(cancelListeners.contains(listener))
            return false;
        cancelListeners.add(listener);
        return true;
    }

    public RemoveAdsBottomSheetDialog addFlags(int flags){
        // Example: the default 7 with addFlags(8) gives 15, adding the premium button. Only
        // onCreateView reads flags, so later calls change nothing on screen.
        this.flags |= flags;
        return this;
    }

    @Override
    public void cancel() {
        final Dialog dialog = getDialog();
        if(dialog != null)
            dialog.cancel();
    }

    public RemoveAdsBottomSheetDialog setFlags(int flags){
        this.flags = flags;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(rootView == null)
            rootView = inflater.inflate(MenuIds.remove_ads_bottom_sheet, container, false);

        // The same holder receives both answers.
        ParcelableHolder holder = new ParcelableHolder();

        EventBus.getInstance().publish("get_temporary_1_day_licence_point_cost", new Object[]{holder});
        // A subscriber may store a cost in the holder; without an Integer there the day cost is 50
        // points.
        int singleDayCost = (Integer) holder.getValueOfTypeOr(Integer.class, 50);

        EventBus.getInstance().publish("get_ads_free_hours_point_cost", new Object[]{holder});
        int hourCost = (Integer) holder.getValueOfTypeOr(Integer.class, 10);

        titleView = rootView.findViewById(StringIds.title);
        oneDayButton = rootView.findViewById(StringIds.one_day_button);
        hoursButton = rootView.findViewById(StringIds.hours_button);
        noAdsButton = rootView.findViewById(StringIds.no_ads_button);
        helpButton = rootView.findViewById(StringIds.help_button);
        restoreButton = rootView.findViewById(StringIds.restore_button);
        premiumButton = rootView.findViewById(StringIds.premium_button);

        oneDayButton.setOnClickListener(clickListener);
        hoursButton.setOnClickListener(clickListener);
        noAdsButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
        restoreButton.setOnClickListener(clickListener);
        premiumButton.setOnClickListener(clickListener);

        titleView.setText(!StringUtils.isEmpty(message) ? message : Html.fromHtml(getString(ResourceIds.remove_ads_title)));
        // oneDayButton shows the one-hour period (3600000 ms) with the hour cost, and hoursButton
        // the one-day period (86400000 ms) with the day cost.
        oneDayButton.setText(Html.fromHtml(getString(ResourceIds.remove_ads_hour_option, PriceFormatter.formatDuration(getActivity(), 3600000L, 21),  hourCost)));
        hoursButton.setText(Html.fromHtml(getString(ResourceIds.remove_ads_day_option, PriceFormatter.formatDuration(getActivity(), 86400000L, 25), singleDayCost)));
        helpButton.setText(Html.fromHtml(getString(ResourceIds.remove_ads_help_option)));
        restoreButton.setText(Html.fromHtml(getString(ResourceIds.remove_ads_restore_option)));
        premiumButton.setText(Html.fromHtml(getString(ResourceIds.remove_ads_premium_option)));

        // Example: the default 7 sets bits 1 and 2, so both point options show, and clears bit 8,
        // so premiumButton is hidden.
        oneDayButton.setVisibility((flags&1) == 1 ? View.VISIBLE : View.GONE);
        hoursButton.setVisibility((flags&2) == 2 ? View.VISIBLE : View.GONE);
        premiumButton.setVisibility((flags&8) == 8 ? View.VISIBLE : View.GONE);

        // Bit 4 governs noAdsButton: when set, the price load below shows or hides it; when clear,
        // it keeps its inflated visibility.
        final boolean showPremiumOption = (flags&4) == 4;
        final boolean hasNoOther = (flags&0x10) == 16;

        // Bit 0x10 hides help and restore, and the licence check below keeps them hidden.
        restoreButton.setVisibility(hasNoOther ? View.GONE : View.VISIBLE);
        helpButton.setVisibility(hasNoOther ? View.GONE : View.VISIBLE);

        if(showPremiumOption){
            final FragmentActivity activity = getActivity();
            final ResultCallback resultCallback = (res)->showPrice(activity, (PremiumFeatureProduct) res);
            final BillingProductManager manager = BillingProductManager.getInstance();
            // A cached product fills the button at once; otherwise the product source is loaded
            // and the lookup repeated when it resolves.
            final PremiumFeatureProduct pro = manager.getPremiumProduct("request_no_ads");
            if(pro == null){
                manager.getProductSource()
                        .then((res)->deliverProduct(resultCallback, manager, (Triplet) res));
            }
            else {
                resultCallback.onResult(pro);
            }
        }

        LicenceManager licenceManager = Monetizations.getProvider();
        // With no licence provider the visibility set above stands; with one, the active licence
        // decides help and restore.
        if(licenceManager != null){
            Entitlement act = licenceManager.getActiveLicence();
            if(act != null && !hasNoOther){
                // A trial licence shows restore and hides help.
                final boolean isTrial = Objects.equals(act.type, "trial");
                restoreButton.setVisibility(isTrial ? View.VISIBLE : View.GONE);
                if(isTrial){
                    helpButton.setVisibility(View.GONE);
                } else {
                    // This local flags comes from the licence bundle and shadows the field; a
                    // missing key reads as 0. Example: bundle flags 3 without premium sets bit 2
                    // and shows help.
                    int flags = act.getBundle().getInt("flags");
                    boolean drmFree = (flags&2) == 2;

                    if (drmFree) {
                        if (!Monetizer.isPremium()) {
                            helpButton.setVisibility(View.VISIBLE);
                        } else {
                            helpButton.setVisibility(View.GONE);
                        }
                    } else {
                        helpButton.setVisibility(View.GONE);
                    }
                }
            }else {
                // No active licence, or bit 0x10 set, hides both.
                restoreButton.setVisibility(View.GONE);
                helpButton.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // Listeners run after the base handling, in the order they were added.
        if(!cancelListeners.isEmpty()){
            for(OnCancelListener listener : cancelListeners){
                listener.onCancel(dialog);
            }
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismiss listeners run before the base class handles the dismissal.
        if(!dismissListeners.isEmpty()){
            for(OnDismissListener listener : dismissListeners){
                listener.onDismiss(dialog);
            }
        }
        super.onDismiss(dialog);
    }
}
