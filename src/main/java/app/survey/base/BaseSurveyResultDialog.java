package app.survey.base;

import android.app.Activity;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.utils.PayLoad;
import com.quasatro.survey.core.engines.PushResponse;

import java.util.List;

import app.dialog.ProgressDialogFragment;
import survey.PushManager;

/**
 * Shows the publication of a survey result in its host activity: a progress dialog while the copy
 * sheet goes to the repositories, then a dialog with the outcome. Its texts come from the message
 * provider.
 */
public class BaseSurveyResultDialog implements PushManager.PublishListener {
    SurveyMessages.Provider messageProvider = (id, payLoad) -> null;
    Activity hostActivity;
    ProgressDialogFragment progressDialog;
    AlertDialog resultDialog;

    public void setMessageProvider(SurveyMessages.Provider messageProvider) {
        this.messageProvider = messageProvider;
    }

    public SurveyMessages.Provider getMessageProvider() {
        return messageProvider;
    }

    public Activity getHostActivity() {
        return hostActivity;
    }

    /**
     * Follows the publications of the push manager in this activity.
     */
    public void attach(Activity activity) {
        hostActivity = activity;
        PushManager.getInstance(activity).addPublishListener(this);
    }

    public void detach() {
        if (hostActivity != null)
            PushManager.getInstance(hostActivity).removePublishListener(this);
        dismissProgress();
        hostActivity = null;
    }

    public AlertDialog getResultDialog() {
        return resultDialog;
    }

    @Override
    public void onPublishStarted(PayLoad payLoad) {
        if (!(hostActivity instanceof FragmentActivity) || hostActivity.isFinishing())
            return;
        dismissProgress();
        progressDialog = ProgressDialogFragment.show((FragmentActivity) hostActivity, messageProvider.getMessage(SurveyMessages.PUBLISHING, payLoad));
    }

    @Override
    public void onPublishProgress(PayLoad payLoad) {
        String message = messageProvider.getMessage(SurveyMessages.PUBLISHING_PROGRESS, payLoad);
        if (progressDialog != null && message != null)
            progressDialog.setMessage(message);
    }

    @Override
    public void onPublishCompleted(PayLoad payLoad) {
        dismissProgress();
        if (hostActivity == null || hostActivity.isFinishing())
            return;
        resultDialog = createDialogBuilder(hostActivity, payLoad).show();
    }

    void dismissProgress() {
        if (progressDialog != null && progressDialog.isAdded())
            progressDialog.dismissAllowingStateLoss();
        progressDialog = null;
    }

    /**
     * The outcome dialog: the published title and message, the failures of the orders still
     * pending, and an OK button.
     */
    protected AlertDialog.Builder createDialogBuilder(Activity activity, PayLoad data) {
        StringBuilder message = new StringBuilder();
        String published = messageProvider.getMessage(SurveyMessages.MESSAGE_PUBLISHED, data);
        if (published != null)
            message.append(published);
        List pending = (List) data.getVariable(2);
        List responses = (List) data.getVariable(1);
        if (pending != null && !pending.isEmpty() && responses != null) {
            for (Object response : responses) {
                if (response instanceof Throwable && !((PushResponse) response).isSuccess())
                    message.append("\n").append(((Throwable) response).getMessage());
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(messageProvider.getMessage(SurveyMessages.TITLE_PUBLISHED, data))
                .setMessage(message.toString());
        String ok = messageProvider.getMessage(SurveyMessages.ACTION_OK, data);
        if (!TextUtils.isEmpty(ok))
            builder.setPositiveButton(ok, null);
        return builder;
    }
}
