/*
 * Supplies the text and extra buttons for the dialogs shown while a survey result is published.
 * The constructor registers the instance as its own text provider, so the base displayer's label
 * lookups arrive at getText, which reads each label from the current activity's resources.
 * preparePublishCompletedDialog extends the base completion dialog with a replay button and a
 * correction or review button. Both are added only when the activity is a TestRunner, and their
 * labels come back through the same provider.
 */
package com.solrozo.qcm.plugins.survey;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.android.quasatro.core.interfaces.TestRunner;
import com.android.qmaker.exercise.dialogs.ScoreDialog;
import com.android.quasatro.survey.core.utils.displayers.AbstractUIDisplayer;
import com.solrozo.qcm.R;
import com.quasatro.core.entities.QSummary;
import com.quasatro.survey.core.entities.Survey;
import com.quasatro.core.utils.PayLoad;

import istat.android.base.tools.TextUtils;

import java.util.List;

public class DialogUIDisplayer extends com.android.quasatro.survey.core.utils.displayers.DialogUIDisplayer implements AbstractUIDisplayer.TextProvider {


    public DialogUIDisplayer() {
        // Registering itself sends the base displayer's text lookups to getText below.
        useTextProvider(this);
    }

    @Override
    public String getText(int action, PayLoad payLoad) {
        // Each action code maps to one string, and codes not listed fall through to return null.
        // Every label is also null when no activity is current, because getString returns null
        // then.
        switch (action) {
            case 0:
                return getString(R.string.message_result_publishing) + "...";
            case 3:
                // For the progress label, the count shown as done is the repository total minus
                // the size of the list in variable 2. For example, 3 repositories with 1 entry in
                // that list gives "2/3".
                List publications = (List) payLoad.getVariable(2);
                List present = ((Survey.Result) payLoad.getVariable(0)).getSource().getRepositories();
                return getString(R.string.message_result_publishing) + " " + (present.size() - publications.size()) + "/" + present.size();
            case 20:
                return getString(R.string.title_result_published);
            case 21:
                try {
                    // The score message needs the activity as a TestRunner. If the cast or the
                    // score lookup throws, the plain published message is returned instead.
                    TestRunner runner = (TestRunner) getCurrentActivity();
                    return ScoreDialog.getScoreMessage(getCurrentActivity(), runner.getTestManager(), getString(R.string.message_result_published));
                } catch (Exception e) {
                    e.printStackTrace();
                    return getString(R.string.message_result_published);
                }
            case 22:
                return getString(R.string.action_ok);
            case 25:
                return getString(R.string.action_correct);
            case 24:
                return getString(R.string.txt_quit);
            case 26:
                return getString(R.string.action_review);
            case 23:
                return getString(R.string.action_replay);
        }
        return null;
    }

    /**
     * Returns null instead of throwing when no activity is attached, and the dialog code below
     * checks for that before adding a button.
     */
    private String getString(@StringRes int resource) {
        Activity activity = getCurrentActivity();
        if (activity == null) return null;
        return getCurrentActivity().getString(resource);
    }

    @Override
    protected AlertDialog.Builder preparePublishCompletedDialog(Activity activity, PayLoad payLoad) {
        Survey.Result result = (Survey.Result) payLoad.getVariable(0);
        // Buttons below are set on the builder the base returns, so a neutral or negative button
        // it already set is replaced.
        AlertDialog.Builder builder = super.preparePublishCompletedDialog(activity, payLoad);

        String correct = getTextProvider().getText(25, payLoad);
        String review = getTextProvider().getText(26, payLoad);
        String replay = getTextProvider().getText(23, payLoad);

        TestRunner runner = null;
        // Both extra buttons need a TestRunner, so any other activity gets only the base dialog.
        if (activity instanceof TestRunner) {
            runner = (TestRunner) activity;
        }

        if (runner != null) {
            final Activity finalActivity = activity;
            final TestRunner finalTestRunner = runner;
            Survey source = result.getSource();

            // Replay needs a non-null label and a survey that allows replay.
            if (replay != null && source.isReplayAllowed()) {
                builder.setNeutralButton(replay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a test that was started is reset. Otherwise the user sees an error
                        // toast and the activity is closed.
                        if (finalTestRunner.getTestManager().wasTestStarted()) {
                            finalTestRunner.getTestManager().resetTest();
                        } else {
                            Toast.makeText(finalActivity, R.string.message_something_gone_wrong, Toast.LENGTH_LONG).show();
                            finalActivity.finish();
                        }
                    }
                });
            }

            QSummary.Config conf = source.getQuestionnaireConfig();
            if (conf.isAutoCorrectionEnable()) {
                // Mode 1 offers a review instead of a correction.
                if (conf.getShowCorrectionMode() == 1) {
                    correct = review;
                }

                // A null or empty label leaves the button out. In mode 1 the label is the review
                // text, but the click still calls correct().
                if (!TextUtils.isEmpty(correct)) {
                    builder.setNegativeButton(correct, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finalTestRunner.correct();
                        }
                    });
                }
            }
        }


        return builder;
    }
}
