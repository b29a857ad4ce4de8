/*
 * Explains challenge mode in a dialog with a "do not display again" checkbox and reports the
 * checkbox state back to the caller. show configures and displays the dialog. onRefresh restyles
 * its views each time they are refreshed. A tap on the message opens a longer explanation in
 * ReaderActivity. The listener is reached only through a button click while the hosting activity
 * exists and is not finishing.
 */
package com.solrozo.qcm.dialogs;

import android.content.Intent;
import android.content.DialogInterface;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.ReaderActivity;
import com.solrozo.qcm.utils.Analytics;

public class AboutChallengeDialog extends Dialog implements View.OnClickListener {

    /**
     * Receives 1 when the checkbox is ticked at the moment of the click, 0 otherwise.
     */
    CompletionListener<Integer> listener;

    public static AboutChallengeDialog show(final FragmentActivity activity, CompletionListener<Integer> onCompletedListener) {
        AboutChallengeDialog dialog = new AboutChallengeDialog();
        dialog.listener = onCompletedListener;
        dialog.setIcon(R.drawable.ic_action_white_quiz_challenge);
        dialog.setTitle(activity.getString(R.string.title_play_on_challenge_mode));
        dialog.setInputEnable(false);
        dialog.setInputAutoRequestKeyboard(false);
        dialog.setMessage(activity.getString(R.string.message_challenge_mode_explanation));
        dialog.setCheckBoxEnable(true);
        dialog.setCheckBoxTextActionable(true);
        dialog.setCheckBoxTextMessage(activity.getString(R.string.message_do_not_display_this_message_anymore));

        // Titles map by index to the positive, negative and neutral buttons; with this single
        // entry only the positive button gets a title.
        String[] buttonsTitle = {activity.getString(R.string.action_continue)};
        if (buttonsTitle.length > 0)
            dialog.setPositiveButtonTitle(buttonsTitle[0]);
        if (buttonsTitle.length > 1)
            dialog.setNegativeButtonTitle(buttonsTitle[1]);
        if (buttonsTitle.length > 2)
            dialog.setNeutralButtonTitle(buttonsTitle[2]);
        dialog.show(activity, "QDialog");
        Analytics.getInstance(activity).logShowChallengeModeExplanation();
        return dialog;
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, final int which) {
        super.onEventButtonClicked(dialog, which);
        final FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (this.listener != null) {
                // Any button, not only the positive one, reports the checkbox state.
                this.listener.onComplete(getInputCheckBox().isChecked() ? 1 : 0);
            }
        }
    }

    @Override
    protected void onRefresh(View rootView) {
        super.onRefresh(rootView);
        getCheckBoxLayout().setVisibility(View.VISIBLE);
        // The message is set again as parsed HTML, so markup in the string resource is rendered
        // rather than shown literally.
        getMessageTextView().setText(Html.fromHtml(getString(R.string.message_challenge_mode_explanation)));
        getMessageTextView().setOnClickListener(this);
        getMessageTextView().setTextSize(13.5f);

        // Resolving the theme's selectableItemBackground gives the clickable message the usual
        // touch feedback.
        TypedValue outValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        getMessageTextView().setBackgroundResource(outValue.resourceId);

    }

    @Override
    public void onClick(View v) {
        Toast.makeText(getActivity(), R.string.txt_please_wait, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ReaderActivity.class);
        intent.putExtra("data_type", "uri");
        intent.putExtra("data", "raw:///" + R.raw.mod_challenge_explanation);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.title_activity_reader));
        startActivity(intent);
        Analytics.getInstance(getActivity()).logChallengeModeReadMore();
    }
}
