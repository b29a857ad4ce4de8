/*
 * Starts background tasks for opening packages and loading questionnaires into the editor, and
 * keeps a registry of file savers. It also runs a promised task behind a delayed snackbar that
 * hands over to a progress dialog. The createDocument variants funnel into createDocumentWith,
 * which reuses or starts a SignatureCheckTask on the default executor; createEditor does the same
 * for a QuestionnaireLoadTask on the executor of this class's own TaskManager.
 * showTaskWithSnackbar locks orientation, schedules the snackbar, and on completion cancels it,
 * closes the dialog and unlocks. It returns a promise that pairs the task result with whether the
 * dialog was shown.
 */
package editor;

import async.Dialog2;
import promise.Promise;

import app.util.DecodingPromise;
import app.util.ParcelableHolder;
import app.util.ResultPromise;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.app.editor.EditorContext;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;

import app.store.task.QuestionnaireLoadTask;
import app.store.task.SignatureCheckTask;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import ads.AdConfig;

import app.util2.OrientationLocker;

public abstract class DocumentFactory {
    /**
     * Implementations receive an optional path string; the default one treats an empty string as
     * saving in place.
     */
    public interface FileSaver {
        void save(Context context, QcmFile file, String string, boolean overwrite) throws IOException;
    }
    /**
     * Delegates to saveFile, where the overwrite flag only matters when no path is given.
     */
    public final static FileSaver defaultSaver = (context, file, string, overwrite) -> saveFile(context,file,string,overwrite);
    /**
     * Raw map seeded with the default saver under "default"; findSaver casts lookups back to
     * FileSaver and never passes it a null or empty key.
     */
    static final ConcurrentHashMap savers = new ConcurrentHashMap(){{put("default",defaultSaver);}};

    /**
     * Same as createDocumentWith with no creation-time ad config.
     */
    public  static final SignatureCheckTask createDocument(QPackage qPackage, String password,String storeId, long productId, String taskId, boolean reuseTask, AdConfig interstitialAds, List interstitialDeletionConfig)throws tasks.Executor.ExecutorException{
        return createDocumentWith(qPackage,password,storeId,productId,taskId, reuseTask, interstitialAds, interstitialDeletionConfig, null);
    }

    /**
     * Runs on TaskManager's default executor, not on getRegistry()'s executor as createEditor
     * does; the same argument order is handed to the task whether or not it gets an id.
     */
    public  static final SignatureCheckTask createDocumentWith(QPackage qPackage, String password,String storeId, long productId, String taskId, boolean reuseTask, AdConfig interstitialAds, List interstitialDeletionConfig, AdConfig creationTimeAdConfig)throws tasks.Executor.ExecutorException{
        final tasks.Executor executor = tasks.TaskManager.getDefaultExecutor();

        // Reuse needs both the flag and an id; if no task with that id exists, a new one is
        // started under the same id.
        if(reuseTask && taskId !=null){
            SignatureCheckTask task = executor.findTask(taskId, SignatureCheckTask.class);
            if(task != null)
                return task;
        }
         SignatureCheckTask task = new SignatureCheckTask();
        if(taskId != null)
            executor.executeWithId(taskId,task,qPackage,password,storeId,productId, interstitialAds, interstitialDeletionConfig,creationTimeAdConfig);
        else
            executor.execute(task,qPackage,password,storeId,productId, interstitialAds, interstitialDeletionConfig,creationTimeAdConfig);
        return task;
    }
    /**
     * The flag is wrapped in a lambda passed as the AdConfig argument, and the deletion config is
     * null.
     */
    public  static final SignatureCheckTask createDocumentFlagged(QPackage qPackage, String password,String storeId, long productId, String taskId, boolean reuseTask, boolean flag)throws tasks.Executor.ExecutorException{
        return createDocument(qPackage,password,storeId,productId,taskId, reuseTask, ()-> boxBoolean(flag), null);
    }

    public final static Promise showTaskWithSnackbar(final FragmentActivity activity, final Dialog2 dialog, final View root,
                                                     long snackBarDelay, int snackBarDuration, Callable promisedTask, String snackBarText,
                                                     String progressDialogTitle, final Runnable onTaskCompleted){

        // A null callable fails at once, before the orientation lock or any snackbar, so nothing
        // needs undoing.
        if(promisedTask == null)
            return ResultPromise.newFailedPromise(new IllegalArgumentException("Unable to retrieve the task promised task. The submitted callable can't be Null!"));
        Promise promise = null;
        // An exception from call() becomes a failed promise, so the snackbar, dialog and
        // completion handling below still run on it.
        try {
            promise  = (Promise) promisedTask.call();
        } catch (Exception e) {
            e.printStackTrace();
            promise = ResultPromise.newFailedPromise(e);
        }
        // Unlocked only in the completion callback, and only when the activity is not finishing.
        OrientationLocker.lock(activity);
        final Promise promiseCapt  = promise;
        // Mutable holder so the anonymous classes can write it; it turns TRUE only when the
        // progress dialog is shown, and the decoder reads it.
        final ParcelableHolder actionTaken = new ParcelableHolder(Boolean.FALSE);
        // Uses the view's handler when the view is attached, otherwise one on the main looper; the
        // same handler is needed later to cancel the pending runnable.
        final Handler handler = root != null && root.getHandler() != null ? root.getHandler() : new Handler(Looper.getMainLooper());
        // When the snackbar times out while the task is still running, a progress dialog takes over.
        final BaseTransientBottomBar.BaseCallback dismissCallback = new BaseTransientBottomBar.BaseCallback() {
            @Override
            public void onDismissed(Object o, int statusCode) {
                onSnackbarDismissed((Snackbar)o,statusCode);
            }

            public void onSnackbarDismissed(Snackbar transitionbar, int statusCode) {
                // Only a timeout dismissal counts; a swipe, an action or a manual dismiss never
                // opens the dialog, and neither does a finished task or a finishing activity.
                if(dialog != null && statusCode == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT && !promiseCapt.isCompleted() && !activity.isFinishing()){
                    actionTaken.set(Boolean.TRUE);
                    dialog.show(activity,progressDialogTitle,promiseCapt);
                }
            }
        };

        // Without a root view there is no snackbar.
        final Snackbar snackbar = root != null ? Snackbar.make(root,snackBarText,snackBarDuration) : null;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With no snackbar, the runnable fakes a timeout dismissal, so the dialog appears
                // as soon as the delay elapses.
                if(snackbar != null){
                    snackbar.addCallback(dismissCallback);
                    snackbar.show();
                }
                else dismissCallback.onDismissed(null, BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT);
            }
        };
        // A zero or negative delay shows the snackbar synchronously, before the completion
        // callback is registered.
        if(snackBarDelay > 0)
            handler.postDelayed(runnable,snackBarDelay);
        else runnable.run();

        // On completion the dismiss callback and any pending runnable are removed first, so a late
        // timeout cannot open the dialog after the task has ended.
        promise.then(new Promise.PromiseCallback(){
            public void onResult(Promise.PromiseResult promiseResult) {
                if(snackbar != null)
                    snackbar.removeCallback(dismissCallback);
                handler.removeCallbacks(runnable);
                // Returning here skips onTaskCompleted, dialog dismissal and the orientation
                // unlock.
                if(activity.isFinishing())return;
                if(onTaskCompleted!=null)
                    onTaskCompleted.run();
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
                OrientationLocker.unlock(activity);
            }

            @Override
            public void onPromise(Object result) {
                // The promise delivers a raw object that is cast to PromiseResult and handled by
                // onResult.
                onResult((Promise.PromiseResult) result);
            }
        });
        // Decoding yields (result, dialogShown); for example, a task that ends before the snackbar
        // times out gives (result, false).
        return new DecodingPromise(promise, new Decoder() {
            @Override
            public Pair decode(Object encoded) {

                return new Pair(encoded, (Boolean) actionTaken.get());
            }
        });
    }

    /**
     * Keyed by the canonical name "editor.DocumentFactory", so every caller shares one TaskManager
     * instance.
     */
    public static final tasks.TaskManager getRegistry() {
        return tasks.TaskManager.getInstance(DocumentFactory.class.getCanonicalName());
    }

    private static Boolean boxBoolean(boolean value){return value;}

    /**
     * A null or empty path saves to the file's own location honouring replaceIfExists; otherwise
     * saveAs writes to the path and the flag is unused.
     */
    private static void saveFile(Context context, QcmFile file, String path, boolean replaceIfExists)throws  IOException{
        if(TextUtils.isEmpty(path))
            file.save(replaceIfExists);
        else file.saveAs(path);
    }
    /**
     * Null or empty keys return null without touching the map.
     */
    public static FileSaver findSaver(String key){
        if(TextUtils.isEmpty(key))
            return null;
        return (FileSaver) DocumentFactory.savers.get(key);
    }
    /**
     * The fallback is returned for empty keys and for keys with no registered saver.
     */
    public static FileSaver findSaverOrDefault(String key, FileSaver fileSaver){
        FileSaver saver = findSaver(key);
        if(saver != null)
            return saver;
        return fileSaver;
    }


    /**
     * Same reuse-or-start rule as createDocumentWith, but on the registry's executor.
     */
    public static final QuestionnaireLoadTask createEditor(Context context, EditorContext editorContext, Questionnaire questionnaire, String description, String taskId, boolean reuseTask, String resultClassName, String path,boolean replaceIfExists,List saveHooks)throws tasks.Executor.ExecutorException{
        final tasks.Executor executor = getRegistry().getExecutor();

        if(reuseTask && taskId !=null){
            QuestionnaireLoadTask task = executor.findTask(taskId, QuestionnaireLoadTask.class);
            if(task != null)
                return task;
        }
        QuestionnaireLoadTask task = new QuestionnaireLoadTask();
        if(taskId != null)
            executor.executeWithId(taskId,task,context,editorContext,questionnaire,description,resultClassName,path,replaceIfExists,saveHooks);
        else
            executor.execute(task,context,editorContext,questionnaire,description,resultClassName,path,replaceIfExists,saveHooks);
        return task;
    }
}
