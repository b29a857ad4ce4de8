package com.solrozo.qcm.utils;

import androidx.fragment.app.FragmentActivity;

import app.callback.Callback2;
import app.dialog.MessageDialog;
import app.premium.PremiumDialogs;

import com.quasatro.core.io.QPackage;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

/**
 * Gate on editing or importing a quiz while the monetization configuration restricts editor
 * access to users with a running plan (Monetizer.isRestrictedMode()). Outside that mode access is
 * granted at once. Inside it the premium unlock dialog is shown, and the callback gets the result
 * when the dialog closes: denied unless a plan has started meanwhile.
 */
public final class AccessRestrictor {

    private AccessRestrictor() {
    }

    /**
     * Returns true when access is granted now; the callback is then not called. Returns false
     * when the decision is left to the callback.
     */
    public static boolean check(FragmentActivity activity, QcmMaker.EntryMode entryMode, QPackage qPackage, Callback2 callback) {
        if (!Monetizer.isRestrictedMode())
            return true;
        MessageDialog dialog = activity == null ? null
                : PremiumDialogs.createUnlockPremiumDialog(activity, qPackage, null, null, true);
        if (dialog == null) {
            notifyResult(callback, new Result(true));
        } else {
            dialog.addDismissListener(d -> notifyResult(callback, new Result(Monetizer.isRestrictedMode())));
        }
        return false;
    }

    private static void notifyResult(Callback2 callback, Result result) {
        if (callback != null)
            callback.onComplete(result);
    }

    public static class Result {
        final boolean denied;

        Result(boolean denied) {
            this.denied = denied;
        }

        public boolean isDenied() {
            return denied;
        }
    }
}
