package app.survey.dialog;

import common.ExerciserHolder;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.TestResult;
import com.quasatro.survey.core.entities.Survey;
import com.quasatro.core.utils.PayLoad;

import java.util.List;

import app.result.ResultDialogFragment;

import app.survey.base.BaseSurveyResultDialog;
import app.survey.base.SurveyMessages;

import app.util2.StringUtils;

/**
 * Base result dialog that gets its texts from this class through getMessage ids. A null from
 * getMessage means that text, and for some ids that button, is left out.
 */
public class SurveyResultDialog extends BaseSurveyResultDialog implements SurveyMessages.Provider {

    {
        // An instance initializer registers the provider for every constructor, before any builder
        // asks for a message.
        setMessageProvider(this);
    }

    /**
     * Returns null while no host activity is attached.
     */
    private String resolveString(int res){
        if(getHostActivity() == null)
            return null;
        return getHostActivity().getString(res);
    }

    @Override
    public String getMessage(int id, PayLoad payLoad) {

        switch (id){
            case 0:
                return resolveString(ResourceIds.progressLabel)+"...";
            case 3:
                // Variable 0 must be a Survey.Result whose source is a Survey, and variable 2 must
                // be a List. With 5 repositories and 2 list entries this reads "label 3/5".
                List answers = (List) payLoad.getVariable(2);
                Survey survey = ((Survey.Result)payLoad.getVariable(0)).getSource();
                int total = survey.getRepositories().size();
                return resolveString(ResourceIds.progressLabel)+" "+(total - answers.size())+"/"+total;
            case 21:
                try {
                    // If the host is not an ExerciserHolder, or building the summary fails in any
                    // way, the plain summary string is used instead.
                    ExerciserHolder exerciserHolder = (ExerciserHolder) getHostActivity();
                    return ResultDialogFragment.buildSummaryMessage(getHostActivity(), exerciserHolder.getExerciser(), resolveString(ResourceIds.resultSummary));
                }
                catch (Exception e){
                    e.printStackTrace();
                    return resolveString(ResourceIds.resultSummary);
                }
            case 25:
                return resolveString(ResourceIds.showCorrectionLabel);
            case 26:
                return resolveString(ResourceIds.hideCorrectionLabel);
            case 23:
                return resolveString(ResourceIds.newAttemptLabel);
            case 24:
                return resolveString(ResourceIds.resultMessage24);
            case 20:
                return resolveString(ResourceIds.resultMessage20);
            case 22:
                return resolveString(ResourceIds.resultMessage22);
        }
        return null;
    }

    @Override
    protected AlertDialog.Builder createDialogBuilder(Activity activity, final PayLoad data) {
        TestResult testResult = (TestResult) data.getVariable(0);
        Survey.Result result = (Survey.Result) testResult;
        AlertDialog.Builder builder = super.createDialogBuilder(activity, data);
        String btnShowCorrectTitle = getMessageProvider().getMessage(SurveyMessages.ACTION_SHOW_CORRECTION, data);
        String btnHideCorrectTitle = getMessageProvider().getMessage(SurveyMessages.ACTION_HIDE_CORRECTION, data);
        String btnNewTrialTitle = getMessageProvider().getMessage(SurveyMessages.ACTION_NEW_ATTEMPT, data);
        // Buttons are only added when the activity is an ExerciserHolder. Both click handlers use
        // this captured reference.
        final ExerciserHolder capturedHolder = (activity instanceof ExerciserHolder) ? (ExerciserHolder) activity : null;
        if(capturedHolder != null){
            //if new attempt is allowed
            Survey survey = result.getSource();
            if(btnNewTrialTitle != null && survey.isReplayAllowed()){

                builder.setNeutralButton(btnNewTrialTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A test that never started cannot be reset, so the user is told and the
                        // activity finishes instead.
                        if(capturedHolder.getExerciser().wasTestStarted())
                            capturedHolder.getExerciser().resetTest();
                        else {
                            ToastHelper.makeToastFromResource(activity, ResourceIds.testNotStartedMessage, Toast.LENGTH_LONG);
                            activity.finish();
                        }
                    }
                });
            }
            QSummary.Config config = survey.getQuestionnaireConfig();
            //show the corrections only if allowed to auto-correct
            if(config.isAutoCorrectionEnable()){
                String title = btnShowCorrectTitle;
                // Mode 1 only swaps the label for the hide text. The click still calls
                // showCorrection.
                if(config.getShowCorrectionMode() == 1)
                    title = btnHideCorrectTitle;

                // This early return skips only the correction button, because the new-attempt
                // button is already on the builder.
                if(StringUtils.isEmpty(title))
                    return builder;

                builder.setNegativeButton(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        capturedHolder.showCorrection();
                    }
                });
            }
        }
        return builder;
    }

}
