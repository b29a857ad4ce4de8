package app.survey.dialog;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;

import app.util.CommonUtils;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resid.LayoutIds;
import app.resid.ResourceIds;

import com.quasatro.core.utils.Bundle;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.interfaces.Authenticator;

import app.dialog.DialogHelper;

import java.util.Map;

import app.events2.LinkHandler;

import app.survey.SurveyAuthenticator;

import app.callback.Callback2;

import com.android.quasatro.core.uis.views.ToastHelper;

/**
 * Static helpers only; abstract so it is not instantiated.
 */
public abstract class FormDialogs {

    /**
     * The progress dialog closes only in onFinish. When authentication fails the callback gets the
     * identity the form holds; a locked result returns early without calling it.
     */
    private static void authenticateAndShow(final FragmentActivity activity, Repository repository, final Form form, final Callback2<Bundle> callback){

        final ProgressDialogFragment dialog = ProgressDialogFragment.show(activity, activity.getString(ResourceIds.authenticatingMessage));
        dialog.setCancelOnTouchOutside(false);
        dialog.setCancelable(false);

        createAuthenticator(activity, repository).authenticate(repository, form, new Authenticator.Callback() {
            @Override
            public void onError(com.quasatro.survey.core.engines.Error error) {
                System.out.println("error="+error.getMessage());
                if(callback != null)
                    callback.onComplete(new Bundle(form.getContentMap()));
            }

            @Override
            public void onFailed(Throwable throwable) {
                System.out.println("error="+throwable);
                throwable.printStackTrace();
                if(callback != null)
                    callback.onComplete(new Bundle(form.getContentMap()));
            }

            @Override
            public void onSuccess(com.quasatro.core.utils.Bundle data) {
                //attempt info
                if(data != null) {
                    boolean locked = data.getBoolean("locked", false);

                    Map attemptInfoMap = data.get("attemptInfo", Map.class);
                    // Without attemptInfo these defaults stand: now as the last attempt time, 0
                    // left and 0 counted.
                    long lastAttemptTime = System.currentTimeMillis();
                    int attemptLeft = 0;
                    int attemptCount = 0;
                    if (attemptInfoMap != null && !attemptInfoMap.isEmpty()) {
                        com.quasatro.core.utils.Bundle attemptInfoBundle = new com.quasatro.core.utils.Bundle(attemptInfoMap);
                        lastAttemptTime = attemptInfoBundle.getLong("lastAttemptDeviceTime");

                        // A missing attemptLeft inside attemptInfo becomes -1, which shows the
                        // count alone.
                        attemptLeft = attemptInfoBundle.getInt("attemptLeft", -1);
                        attemptCount = attemptInfoBundle.getInt("attemptCount", 0);
                    }
                    // The locked dialog replaces both the toast and the callback, and the flow
                    // stops here.
                    if (locked) {

                        MessageDialog dialog = DialogHelper.create(activity, LayoutIds.lockedIcon,
                                activity.getString(ResourceIds.lockedTitle),
                                activity.getString(ResourceIds.lockedAttemptsMessage, attemptCount, CommonUtils.formatDateTime(lastAttemptTime, "")) +"<br/><br/>"+ activity.getString(ResourceIds.lockedHint),
                                new String[]{activity.getString(ResourceIds.dismissLabel), activity.getString(ResourceIds.lockedExtraLabel)}, (MessageDialog.ButtonClickListener) null);
                        dialog.setLinkListener(new LinkHandler.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String link, LinkHandler.LinkInfo linkInfo, String label) {

                            }

                            @Override
                            public void onLongClick(String link) {
                                ToastHelper.makeToast(activity, "Sorry, not yet implemented...", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    // 2 done with 3 left shows "2/5". With no attemptInfo the defaults give "0/0".
                    if(attemptLeft >= 0)
                        ToastHelper.makeToast(activity, activity.getString(ResourceIds.attemptsToast, attemptCount + "/" + (attemptCount + attemptLeft)), Toast.LENGTH_LONG).show();
                    else
                        ToastHelper.makeToast(activity, activity.getString(ResourceIds.attemptsToast, attemptCount+""), Toast.LENGTH_LONG).show();
                }
                if(callback != null) {
                    try {
                        // A null data bundle throws here and lands in the catch, so the callback
                        // then receives null.
                        Map identityMap = (Map) data.get("identity");
                        callback.onComplete(new com.quasatro.core.utils.Bundle(identityMap));
                    }
                    catch (Exception e){
                        callback.onComplete(null);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish(int state) {
                dialog.dismiss();
                System.out.println("state="+state);
            }
        });

    }



    private static Authenticator createAuthenticator(Context context, Repository repository){

        // A new SurveyAuthenticator is built on every call.
        return new SurveyAuthenticator(context);
    }

    /**
     * After a positive click the edited form goes to authentication, and the callback gets the
     * identity bundle from a successful result. Null or empty forms get the continue label instead
     * of submit.
     */
    public static MessageDialog createFormDialog(final FragmentActivity activity, final Repository repository, Form form, boolean acceptanceRequired, final Callback2<Bundle> callback){

        String title = activity.getString(ResourceIds.formTitle);
        String message = activity.getString(ResourceIds.formMessage);
        boolean hasFields = form != null && !form.isEmpty();
        if(hasFields) {
            message += "<br/>" + activity.getString(ResourceIds.formFieldsHint);
        }
        message += " "+activity.getString(ResourceIds.formFooter);
        int positiveLabel = hasFields ? ResourceIds.submitLabel : ResourceIds.continueLabel;

        MessageDialog dialog = FormDialog.create(activity,
                LayoutIds.formIcon,
                title,
                message,
                new String[]{activity.getString(positiveLabel), activity.getString(ResourceIds.dismissLabel)},
                form, acceptanceRequired,
                new Callback2<Form>() {
                    @Override
                    public void onComplete(Form result) {
                       FormDialogs.authenticateAndShow(activity, repository, result, callback);
                    }
                });
        // Touching outside must not close the form.
        dialog.setCanceledOnTouchOutside2(false);

        return dialog;
    }

    /**
     * Hands the form straight to the callback with no authentication, and requests an orientation
     * lock. The footer is only added when there are fields; otherwise the no-fields hint takes its
     * place.
     */
    public static MessageDialog createFormDialogNoCancel(final FragmentActivity activity, final Form form, boolean acceptanceRequired, final Callback2<Form> callback){

        String title = activity.getString(ResourceIds.formTitle);
        String message = activity.getString(ResourceIds.formMessage);
        boolean hasFields = form != null && !form.isEmpty();
        if(hasFields) {
            message += "<br/>" + activity.getString(ResourceIds.formFieldsHint) + " " + activity.getString(ResourceIds.formFooter);
        }
        else
            message += "<br/><br/>" + activity.getString(ResourceIds.formNoFieldsHint);

        MessageDialog dialog = FormDialog.create(activity,
                LayoutIds.formIcon,
                title,
                message,
                new String[]{activity.getString(ResourceIds.continueLabel), activity.getString(ResourceIds.dismissLabel)},
                form, acceptanceRequired, callback);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setLockOrientation(true);
        return dialog;
    }


}
