/*
 * Authenticates a survey identity by writing the submitted form into a Firebase Realtime Database.
 * authenticate starts a RemotePushTask on a named executor with the repository and form as
 * arguments. process builds a database path from the repository's auth URL template and the form's
 * field values, picks or creates the Firebase app, and pushIdentity writes the form.
 * CompletionListener and ErrorListener then read the written node back and report through the
 * task, whose callbacks createCallback forwards to the caller's Callback.
 */
package app.survey;

import tasks.PostPushTask;
import tasks.TaskManager;

import async.ResultCallback;

import com.google.firebase.database.DatabaseError;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quasatro.core.utils.Bundle;
import com.quasatro.survey.core.engines.Error;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.interfaces.Authenticator;
import com.quasatro.survey.core.interfaces.PushProcess;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class SurveyAuthenticator implements Authenticator
{
    private final Context appContext;

    public SurveyAuthenticator(Context context)
    {
        appContext = context;
    }

    /**
     * Adapts task events to the Authenticator callback: errors are cast to the survey Error type,
     * success results to Bundle, and finish passes the task's state. With a null listener every
     * event is dropped.
     */
    private ResultCallback createCallback(final Callback listener, final PostPushTask task)
    {
        return new ResultCallback()
        {
            @Override
            public void onStart()
            {

            }

            public void handleError(Error err)
            {
                if (listener != null)
                    listener.onError(err);
            }

            @Override
            public void onFinish()
            {
                if (listener != null)
                    listener.onFinish(task.getState());
            }

            @Override
            public void onFault(Throwable error) {
                if(listener != null)
                    listener.onFailed(error);
            }

            @Override
            public void onProgress(int percent)
            {
            }

            @Override
            public void onError(Throwable t) {
                handleError((Error) t);
            }

            @Override
            public void onSuccess(Object result) {
                handleSuccess((Bundle) result);
            }

            public void handleSuccess(Bundle metadata)
            {
                if (listener != null)
                    listener.onSuccess(metadata);
            }
        };
    }

    @Override
    public void authenticate(Repository repository, Form identity, Callback callback)
    {
        PostPushTask pushTask = new RemotePushTask();

        try
        {
             // Without a callback the task still runs, but its result is not reported.
             if(callback != null)
                 pushTask.addCallback(createCallback(callback, pushTask));

            TaskManager.get("processorName").getExecutor().execute(pushTask, repository, identity);

        } catch (Exception e) {
            e.printStackTrace();
            // If scheduling fails, the caller still receives onFailed followed by onFinish with
            // the task's current state.
            if (callback != null) {
                callback.onFailed(e);
                callback.onFinish(pushTask.getState());
            }
        }

    }

    class RemotePushTask extends PostPushTask
    {
        public RemotePushTask()
        {
        }

        final Error buildError(Form form, DatabaseError error)
        {
            return new Error(error.getCode(), error.getMessage(), error.getDetails(), form);
        }

        /**
         * Reads the written node; a missing or empty node yields null instead of an empty Bundle.
         */
        final Bundle toBundle(DataSnapshot snapshot)
        {
            Map<String, Object> map = (Map<String, Object>) snapshot.getValue();
            return map != null && !map.isEmpty() ? new Bundle(map) : null;
        }

        /**
         * Writes two entries relative to path in one updateChildren call: the form content under
         * the form's name (or "identity" when the name is empty), and the device clock time under
         * attemptInfo/lastAttemptDeviceTime. For example, name "profile" and path "/users/42" set
         * profile and attemptInfo/lastAttemptDeviceTime under /users/42.
         */
        private void pushIdentity(FirebaseDatabase ref, Form form, String path)
        {
            final DatabaseReference formRef = ref.getReference(path);
            final String formPath = form.getName();

            Map<String, Object> formDetails = new HashMap<>();
            formDetails.put(TextUtils.isEmpty(formPath) ? "identity" : formPath, form.getContentMap());
            formDetails.put("attemptInfo/lastAttemptDeviceTime", System.currentTimeMillis());
            formRef.updateChildren(formDetails, new CompletionListener(this, form, formRef));
        }

        @Override
        protected void process(TaskContext cx)
        {
            try
            {
                Repository repository = (Repository) cx.getArgument(0);
                Form form = (Form) cx.getArgument(1);

                String defaultUrl = repository.getIdentity("authUrl");

                // substitute each {fieldName} placeholder in the auth URL with the field's value
                for (Form.Field field : form.getFields())
                {
                    // For example, template "/users/{id}" with field id = "42" becomes
                    // "/users/42". The backslash escapes the opening brace for the regex, and
                    // quoteReplacement keeps any $ or \ in the value literal.
                    String token = "{" + field.getName() + "}";
                    String value = field.getValueString();
                    defaultUrl = defaultUrl.replaceAll("\\" + token, Matcher.quoteReplacement(value));
                }

                // The repository name doubles as the Firebase app name, with the package name as
                // fallback, so repositories with the same name share one app instance.
                String appName = TextUtils.isEmpty(repository.getName()) ? appContext.getApplicationInfo().packageName : repository.getName();
                Uri uri = Uri.parse(defaultUrl);
                FirebaseDatabase database;
                // With an apiKey, the named app is reused if it is already initialized
                // (getInstance throws when it is not) or else created from the repository's
                // identity settings. Without one, the default app's database is used.
                if (repository.getIdentity("apiKey") != null) {
                    FirebaseApp app = null;
                    try{
                        app = FirebaseApp.getInstance(appName);
                    }catch (Exception e){
                        FirebaseOptions options = new FirebaseOptions.Builder()
                                .setApiKey(repository.getIdentity("apiKey"))
                                .setProjectId(repository.getIdentity("projectId"))
                                .setApplicationId(repository.getIdentity("applicationId"))
                                .setDatabaseUrl(repository.getIdentity("databaseUrl"))
                                .build();
                        app = FirebaseApp.initializeApp(appContext, options, appName);
                    }

                    database = FirebaseDatabase.getInstance(app);
                } else {
                    database = FirebaseDatabase.getInstance();
                }
                // Only the path component of the URL becomes the database location; scheme and
                // host are not used.
                pushIdentity(database, form, uri.getPath());

            } catch (Exception e) {
                // Any exception here, such as a failed argument cast or app initialization, ends
                // the task through notifyFailure and the completion listeners are never attached.
                e.printStackTrace();
                notifyFailure(e);
            }

        }
    }

}
