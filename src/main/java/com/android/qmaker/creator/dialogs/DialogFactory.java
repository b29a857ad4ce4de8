/*
 * Adds two creator-specific dialog helpers on top of the core DialogFactory, delegating to its
 * shared helpers. One opens the owner-password unlock dialog for a QPackage with the
 * copy-protection message. The other warns that the running Android release can edit sound but not
 * play it, and offers a do-not-show-again checkbox keyed "edit_but_cant_play0". It forwards the
 * chosen button to the caller and announces the dialog on the "editor.signal" event channel.
 */
package com.android.qmaker.creator.dialogs;

import android.os.Build;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.CheckboxMessageDialog;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.creator.R;
import com.quasatro.core.io.QPackage;

import istat.android.base.utils.EventDispatcher;

public class DialogFactory extends com.android.qmaker.core.uis.dialogs.DialogFactory{

    public static Dialog showOwnerPasswordUnlockQpackageDialog(FragmentActivity fragmentActivity, QPackage qPackage,CompletionListener<Pair<String, Boolean>> callback) {
        return showOwnerPasswordUnlockQpackageDialog(fragmentActivity,qPackage,fragmentActivity.getString(R.string.message_dialog_copy_protected),true,callback);
    }

    public static boolean showObsoleteAndroidVersionEditButNotPlayCautionDialog(FragmentActivity activity, CompletionListener<Integer> lCallback) {
        // Returns false without showing anything when no activity is given.
        if(activity==null || !(activity instanceof FragmentActivity))
            return false;

        CheckboxMessageDialog dialog = showDoesNotShowAgainCheckableMessageDialog(
                false,
                BOOLEAN_MEMORY_CACHE,
                "edit_but_cant_play0",
                null,
                activity,
                Integer.valueOf(R.drawable.ic_action_white_warning_15),
                activity.getString(R.string.title_android_v_obsolete, Build.VERSION.RELEASE),
                activity.getString(R.string.message_android_v_obsolete_can_edit_but_not_play_sound),
                activity.getString(R.string.text_do_not_show_again_for_this_session),
                new String[]{
                        activity.getString(R.string.action_i_understand),
                        activity.getString(R.string.action_abandon),
                },
                new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer deical) {
                        if(lCallback!=null)
                            lCallback.onComplete(deical);
                    }
                }
        );
        // Dispatched whatever the helper returned, so listeners may receive a null dialog.
        EventDispatcher.getInstance().dispatchEvent("editor.signal",null,"os_edit_obsolete",dialog);

        // True only when the helper produced a dialog.
        return dialog!=null;
    }

}
