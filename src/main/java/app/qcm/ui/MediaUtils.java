/*
 * Static helpers that start camera, gallery and sound-recorder activities for a result, copy
 * author photos and icons into a package's resource section, and wrap background executor tasks in
 * promises. The capture helpers create a cache file when none is given and share it with the
 * camera through a FileProvider URI. They return that file's path so the caller can read the image
 * once the result arrives. Package loading and editor updates submit a task to the default
 * TaskManager executor and wrap it in a TaskPromise, so a failure while scheduling becomes a
 * failed promise rather than a thrown exception. Audio recording tries the shared launchers queue
 * in order until one starts an activity.
 */
package app.qcm.ui;

import app.core.QuasatroApp;

import async.Dialog2;
import promise.Promise;
import promise.BasePromise.PromiseCallback;
import promise.BasePromise.PromiseResult;

import app.dialog.AlertDialogs;
import app.dialog.ProgressDialogFragment;

import app.util.CommonUtils;
import app.util.MarksPolicyText;
import app.util.ResultPromise;
import app.util.TaskPromise;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.store.task.CopyResourcesTask;
import app.store.task.ResourceUpdateTask;

import com.android.quasatro.core.app.editor.EditorContext;
import com.android.quasatro.core.uis.views.ToastHelper;

import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.core.utils.ToolKits;

import app.util2.DeviceUtils;
import app.util2.StringUtils;

import res.CommonStringRes;
import res.StringIds;

import tasks.Executor;
import tasks.TaskManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import static android.content.pm.PackageManager.FEATURE_MICROPHONE;

public abstract class MediaUtils {

    /**
     * A strategy that tries to start an activity from a launcher object (a Context or a Fragment)
     * and reports whether it did; recordAudio stops at the first launcher that returns true.
     */
    public interface IntentLauncher {

        boolean launch(Object launcher, int requestCode);
    }

    /**
     * Default launcher; it succeeds only when some installed activity handles the sound-recording
     * action.
     */
    static final IntentLauncher recordSoundLauncher = (launcher, requestCode) -> tryRecordSound(launcher, requestCode);


    /**
     * Shared, ordered, thread-safe queue of launchers that recordAudio walks. It starts with
     * recordSoundLauncher, and tryLauncher can add more. Iterating it does not throw if another
     * thread adds a launcher meanwhile.
     */
    static final ConcurrentLinkedQueue<IntentLauncher> launchers = new ConcurrentLinkedQueue<IntentLauncher>() {{
        add(recordSoundLauncher);
    }};

    // --- Media and file helpers ---

    public static String captureImage(FragmentActivity activity, int requestCode, File outputFile, String cameraName) {

        Intent callCameraApplicationIntent = null;
        // True only when this method created the output file itself, so the catch block deletes
        // only such a file and never one the caller supplied.
        boolean renameFile = false;
        try {
            callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (outputFile == null) {
                // Without a name, the file is named "JPEG_" followed by the current time as
                // yyyyMMdd_HHmmss.
                outputFile = createPictureFile(activity, cameraName == null ? "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) : cameraName);
                renameFile = true;
            }
            if (outputFile != null) {
                // The authority is the app's package name plus ".provider.file", so a matching
                // FileProvider must be declared; getUriForFile throws if it is not, and the catch
                // below handles that.
                final Uri outputMediaUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider.file", outputFile);
                callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputMediaUri);
                activity.startActivityForResult(callCameraApplicationIntent, requestCode);
            }
            // The caller must keep this path, because the image is written to this file rather
            // than returned in the result intent.
            return outputFile != null ? outputFile.getAbsolutePath() : null;
        } catch (Exception e) {
            // On any failure, the method deletes a file it created, shows a toast and returns
            // null.
            if (renameFile && outputFile != null)
                outputFile.delete();
            ToastHelper.makeToastFromResource(activity, StringIds.error_capture_image, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a new file named cameraName (or a timestamped name when null) in the cache
     * "pictures" folder and captures into it.
     */
    public static String captureImageNamed(FragmentActivity activity, int requestCode, String cameraName) {
        return captureImage(activity, requestCode, null, cameraName);
    }

    /**
     * Asks for a single image through ACTION_GET_CONTENT; the result reaches this fragment's
     * onActivityResult with requestCode.
     */
    public static void pickImage(Fragment activity, int requestCode) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        activity.startActivityForResult(intent, requestCode);
    }



    /**
     * Runs an uncached copy task; the second false is forwarded as buildPackage's force argument.
     */
    public static Promise<List<String>> loadPackage(List<String> entrySignatures, final QPackage pack) {
        return loadPackageTask(entrySignatures, pack, false, false);
    }

    /**
     * buildPackage receives a null task name here, so its cache lookup never runs and cached has
     * no effect. silent is passed on as force. A scheduling exception is printed and returned as a
     * failed promise.
     */
    public static Promise<List<String>> loadPackageTask(List<String> entrySignatures, final QPackage pack, final boolean cached, boolean silent) {
        try {
            return new TaskPromise(buildPackage(entrySignatures, pack, null, cached, silent));
        } catch (Exception e) {
            e.printStackTrace();
            return ResultPromise.newFailedPromise(e);
        }
    }

    public static Promise<List<String>> loadPackageWithDialog(final FragmentActivity activity, final String message,
                                                              final List<String> entrySignatures, final QPackage pack, boolean keepScreenOn) {
        // The progress dialog is shown before the task starts. Because touching outside cannot
        // cancel it, it is meant to close from the completion callback.
        final ProgressDialogFragment dialog = ProgressDialogFragment.show(activity, message);
        dialog.hideDialog().keepScreenOn(keepScreenOn).setCancelOnTouchOutside(false);
        // The callback closes the dialog on both success and failure and prints any error. The
        // result itself still reaches whoever holds the returned promise.
        final Promise<List<String>> promise = loadPackageTask(entrySignatures, pack, false, false).onComplete(new PromiseCallback<PromiseResult<List<String>>>() {
            @Override
            public void onPromise(PromiseResult<List<String>> result) {
                if (dialog != null && dialog.isShowingDialog())
                    dialog.cancel2();
                if (result.getError() != null)
                    result.getError().printStackTrace();
            }
        });

        return promise;
    }

    public static Promise<List<String>> loadPackageWithProgress(final FragmentActivity activity, final Dialog2 dialog, final String message,
                                                                final List<String> entrySignatures, final QPackage pack) {
        // The completion callback is attached before the dialog shows, and dismissAndReport closes
        // the dialog only if it is still showing.
        final Promise<List<String>> promise = loadPackage(entrySignatures, pack).onComplete(result -> dismissAndReport(dialog, result));
        dialog.show(activity, message, promise);
        return promise;
    }

    /**
     * Checks that the pair and both of its members are non-null, then submits a ResourceUpdateTask
     * named after the entity signature and media type. For example, signature "abc" with mediaType
     * "audio" gives the task name "abc_audio".
     */
    private static ResourceUpdateTask createEditorTask(Context context,
                                                       EditorContext editorContext,
                                                       Pair<Qcm, Qcm.QcmEntity> qcmTargetEntityPair,
                                                       String proposedPath,
                                                       String mediaType) throws Executor.ExecutorException {

        if (qcmTargetEntityPair == null)
            throw new IllegalArgumentException("The submitted qcmTargetEntityPair can't be Null");

        if (qcmTargetEntityPair.first == null || qcmTargetEntityPair.second == null)
            throw new IllegalArgumentException("From the submitted qcmTargetEntityPair neither teh first nor teh second variable of the pair can't be Null");

        final Executor executor = TaskManager.getDefaultExecutor();
        final String taskName = qcmTargetEntityPair.second.getSignature() + "_" + mediaType;
        final ResourceUpdateTask task = new ResourceUpdateTask();
        executor.execute(taskName, task, context, editorContext, qcmTargetEntityPair, proposedPath, mediaType);
        return task;
    }

    /**
     * Both the IllegalArgumentException from validation and an ExecutorException are returned as a
     * failed promise instead of being thrown.
     */
    public static Promise<Pair<Qcm, Qcm.QcmEntity>> createEditorPromise(Context context, EditorContext editorContext, Pair<Qcm, Qcm.QcmEntity> qcmTargetEntityPair, String proposedPath, String mediaType) {
        try {
            return new TaskPromise(createEditorTask(context, editorContext, qcmTargetEntityPair, proposedPath, mediaType));
        } catch (Exception e) {
            return ResultPromise.newFailedPromise(e);
        }
    }

    /**
     * Builds <lowercased canonical class name>_<collection, or "picture" for "images">_<qcm id>,
     * then the proposition or comment index with no separator. E.g. proposition 2 of qcm "q1" in
     * "images" gives "com.quasatro.core.entities.qcm.proposition_picture_q12". entity must not be
     * null.
     */
    @SuppressWarnings("rawtypes")
    public static String generateEntityName(final Qcm qcm, final Qcm.QcmEntity entity, final String collection, String suffix) {

        String entityName = null;
        String qcmId = null;

        if (qcm != null) {
            // A qcm without an id gets one generated here, so calling this method can change the
            // qcm itself.
            if (StringUtils.isEmpty(qcm.getId()))
                qcm.setId(ToolKits.generateID(QuasatroApp.getAuthor()));

            qcmId = qcm.getId();

        } else
            qcmId = ToolKits.generateID(QuasatroApp.getAuthor());

        // Only "images" is renamed, to "picture"; every other collection is used as given.
        if ("images".equals(collection))
            entityName = entity.getClass().getCanonicalName().toLowerCase() + "_" + "picture" + "_" + qcmId;
        else
            entityName = entity.getClass().getCanonicalName().toLowerCase() + "_" + collection + "_" + qcmId;

        if (qcm != null) {

            // A question or any other entity type gets no index suffix.
            if (entity instanceof Qcm.Proposition) {
                entityName = entityName + qcm.indexOfProposition((Qcm.Proposition) entity);
            } else if (entity instanceof Qcm.Comment) {
                entityName = entityName + qcm.indexOfComment((Qcm.Comment) entity);
            }
        }

        return entityName;
    }

    /**
     * Packs qcm, holder, type and index into a single int through QcmLocation.
     */
    public static int resolveEntityIndex(final Qcm qcm, final Qcm.QcmEntity resourceHolder, int type, int index) {
        return QcmLocation.of(qcm, resourceHolder, type, index).encode();
    }


    /**
     * Builds cache/pictures/<name> and creates the folder if needed. The file itself is not
     * created, and an existing file with that name is reused.
     */
    private static File createPictureFile(Context context, String cameraName) {


        String imageFileName = cameraName == null ? "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) : cameraName;


        File pictureDir = context.getCacheDir();

        File file = new File(pictureDir, "pictures/" + imageFileName);

        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();


        return file;
    }

    /**
     * Counts only entries that exist and report a successful delete. For example, three names with
     * one missing and one failed delete give 1.
     */
    public static int deleteEntries(List<String> entries, final QPackage qPackage) {
        int count = 0;
        QPackage.Section.Entry entry;

        for (String s : entries) {

            entry = qPackage.getResource().getEntry(s);

            if (entry != null && entry.delete())
                count++;
        }

        return count;
    }

    /**
     * Always copies the summary author's photo (force) and points the author's photoUri at the
     * packaged copy.
     */
    public static QPackage.Section.Entry getAuthorPhoto(QPackage qPackage) throws IOException {
        return storeAuthorPhoto(qPackage, qPackage.getSummary().getAuthor(), true, true);
    }

    /**
     * Returns null when there is no author or photo, or when the photo is not a local file.
     */
    public static QPackage.Section.Entry storeAuthorPhoto(QPackage qPackage, Author author, boolean updateEntityURI, boolean force) throws IOException {

        if (author == null || StringUtils.isEmpty(author.photoUri))
            return null;

        final URI uri = QFileUtils.createURI(author.photoUri);

        // A photo already inside the package is returned as-is, with no copy made.
        if (author.photoUri.startsWith("res/images/")) {
            return qPackage.getResource().getEntry(author.photoUri);
        }

        // Only URIs with no scheme or the "file" scheme are copied; any other scheme gives null.
        if (uri.getScheme() != null && !uri.getScheme().equals("file"))
            return null;

        // The entry is keyed by author id; for example, id "a7" gives "res/images/authors/a7".
        final String photoName = "res/images/authors/" + author.id;
        final QPackage.Section.Entry entry = qPackage.getResource().getEntry(photoName);
        // An existing entry is kept unless force is set.
        if (!entry.exists() || force)
            entry.write(new FileInputStream(uri.getPath()));

        // photoUri is rewritten only after the write succeeds, so an IOException leaves the author
        // unchanged.
        if (updateEntityURI)
            author.photoUri = photoName;

        return entry;
    }

    /**
     * Stores into the editor's QcmFile and passes the editor's user and owner password provider
     * lists as storeIcon's two lists.
     */
    public static QPackage.Section.Entry storeHolderIcon(EditorContext editorContext, IDHolder idHolder, String prefix, boolean updateEntityURI, boolean force) throws IOException {
        return storeIcon(editorContext.getQcmFile(), idHolder, prefix, updateEntityURI, force, editorContext.getUserPasswordProviders(), editorContext.getOwnerPasswordProviders());
    }

    /**
     * idHolder must also implement IconItem, and EditableIconItem when updateEntityURI is true;
     * otherwise the casts throw ClassCastException.
     */
    public static QPackage.Section.Entry storeIcon(QPackage qPackage, IDHolder idHolder, String prefix, boolean updateEntityURI, boolean force, List<String> writeIssues, List<String> deleteIssues) throws IOException {

        if (idHolder == null || StringUtils.isEmpty(((IconItem) idHolder).getIconUri()))
            return null;

        // Any "res/" path counts as already packaged and is returned as-is.
        if (((IconItem) idHolder).getIconUri().startsWith("res/")) {
            return qPackage.getResource().getEntry(((IconItem) idHolder).getIconUri());
        }

        final URI iconUri = QFileUtils.createURI(((IconItem) idHolder).getIconUri());
        if (iconUri.getScheme() != null && !iconUri.getScheme().equals("file"))
            return null;

        // For example, prefix "qcm_" with id "42" gives "res/images/qcm_42".
        final String iconName = "res/images/" + prefix + idHolder.getId();
        // The holder's URI changes before the copy, so it names the package entry even if the
        // write then throws.
        if (updateEntityURI) {
            ((EditableIconItem) idHolder).setIconUri(iconName);
        }
        final QPackage.Section.Entry entry = qPackage.getResource().getEntry(iconName);

        if (!entry.exists() || force)
            entry.write(new FileInputStream(iconUri.getPath()));

        // The path is recorded in writeIssues and removed from deleteIssues even when the copy was
        // skipped because the entry already existed.
        if (writeIssues != null)
            writeIssues.add(entry.getPath());

        if (deleteIssues != null)
            deleteIssues.remove(entry.getPath());

        return entry;
    }

    /**
     * Any target other than 0, 1 or 2 gives null. An exception, such as one from a null qcm, is
     * printed and also gives null.
     */
    public static Qcm.QcmEntity resolveEntity(final QcmLocation location, final Qcm qcm) {

        try {
            // 0: question, 1: proposition, 2: comment
            switch (location.target) {
                case 0:
                    return qcm.getQuestion();

                case 1:
                    return qcm.optProposition(location.childIndex);

                case 2:
                    return qcm.optComment(location.childIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    public static String getRatingLabel(Context context, SimpleRatingPolicy ratingPolicy) {
        return MarksPolicyText.describePolicy(context, ratingPolicy);
    }

    /**
     * Steps run in order: gain permission with the owner password, lift encryption, apply editor
     * protection, then save. An IOException from any step propagates to the caller.
     */
    private static QcmFile protectFile(QcmFile qcmFile, String ownerPassword, String userPassword, String editorPassword) throws IOException {

        // The permission request is made only when the file is permission-protected, permission 63
        // is not yet held, and an owner password is given.
        if (qcmFile.isPermissionProtected() && !qcmFile.isUserHasPermission(63) && !TextUtils.isEmpty(ownerPassword)) {
            qcmFile.requestPermission(63, ownerPassword);
        }

        if (qcmFile.isEncryptionProtected()) {
            // Encryption that is already opened, or for which no user password is given, is
            // disabled directly; otherwise it is opened with the user password first.
            if (qcmFile.isEncryptionProtectionOpened() || TextUtils.isEmpty(userPassword))
                qcmFile.disableEncryptionProtection();
            else
                qcmFile.openAndDisableEncryptionProtection(userPassword);
        }

        qcmFile.protect(editorPassword);

        qcmFile.save();

        return qcmFile;
    }

    /**
     * Closes the dialog only if it is still showing and prints any error; the result value is not
     * used.
     */
    private static void dismissAndReport(Dialog2 dlg, PromiseResult pr) {
        if (dlg != null && dlg.isShowing())
            dlg.dismiss();
        if (pr.getError() != null)
            pr.getError().printStackTrace();
    }

    /**
     * Accepts a Context or a Fragment as launcher and returns false when no context can be
     * obtained or no activity handles the record action.
     */
    private static boolean tryRecordSound(Object launcher, int requestCode) {

        final Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        Context context = null;

        if (launcher instanceof Context) {
            context = (Context) launcher;
        } else if (launcher instanceof Fragment) {
            context = ((Fragment) launcher).getActivity();
        }

        // A fragment that is not attached has no activity, so the method gives up here.
        if (context == null)
            return false;

        // Querying for handlers first means startActivityForResult is called only when some
        // activity can take the intent.
        final List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(intent, 0);

        if (handlers.isEmpty()) {
            return false;
        }

        if (launcher instanceof Activity) {
            ((Activity) launcher).startActivityForResult(intent, requestCode);
        } else if (launcher instanceof Fragment)
            ((Fragment) launcher).startActivityForResult(intent, requestCode);

        return true;
    }

    /**
     * Passes no owner password, so protectFile skips the permission request.
     */
    public static Promise<QcmFile> protectFileAsync(final QcmFile qcmFile, String thePassword, String editPassword) {
        return protectFileAsyncWith(qcmFile, thePassword, editPassword, null);
    }

    public static Promise<QcmFile> protectFileAsyncWith(final QcmFile qcmFile, String thePassword, String editPassword, String ownerPassword) {
        // protectFile runs through TaskPromise.runCallable; its IOException reaches the promise
        // instead of the caller.
        return TaskPromise.runCallable(() -> protectFile(qcmFile, ownerPassword, editPassword, thePassword));
    }

    /**
     * When cached is set and a name is given, a task with that name already known to the executor
     * is returned instead of a new one being started.
     */
    public static CopyResourcesTask buildPackage(List<String> entrySignatures, final QPackage pack, String taskName, final boolean cached, boolean force)
            throws Executor.ExecutorException {

        final Executor executor = TaskManager.getDefaultExecutor();

        if (cached && taskName != null) {
            CopyResourcesTask copyResourcesTask = executor.findTask(taskName, CopyResourcesTask.class);
            if (copyResourcesTask != null) {
                return copyResourcesTask;
            }
        }

        final CopyResourcesTask task = new CopyResourcesTask();

        if (taskName != null) {
            // A named task can be found again by a later cached call; an unnamed one cannot.
            executor.execute(taskName, task, entrySignatures, pack, force);
        } else
            executor.execute(task, entrySignatures, pack, force);

        return task;
    }

    /**
     * Registers intentLauncher in the shared launchers queue through CommonUtils.addToQueue and
     * returns that call's result.
     */
    public static boolean tryLauncher(IntentLauncher intentLauncher, int rc) {
        return CommonUtils.addToQueue(launchers, intentLauncher, true, rc);
    }

    /**
     * Start an {@link Intent} for result to pick and audio resources
     */
    public static void pickAudio(Fragment activity, int requestCode) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Tries the registered launchers to record an audio resource for the given {@link Fragment};
     * shows an explanatory dialog when no launcher succeeds or the device has no microphone.
     */
    public static boolean recordAudio(Fragment activity, int requestCode) {


        // A null or detached fragment returns false without showing any dialog.
        if (activity == null)
            return false;

        FragmentActivity context = activity.getActivity();

        if (context == null)
            return false;


        // Without a microphone, no launcher is tried; the user sees the no-microphone dialog
        // instead.
        if (DeviceUtils.hasSystemFeature(context, FEATURE_MICROPHONE)) {

            // Launchers are tried in queue order. One that throws is printed and skipped, and the
            // next is tried.
            for (IntentLauncher launcher : launchers) {
                try {
                    if (launcher.launch(activity, requestCode))
                        return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached only when every launcher returned false or threw.
            AlertDialogs.show(context, CommonStringRes.ic_record_audio, activity.getString(StringIds.title_no_sound_recorder), activity.getString(StringIds.message_no_sound_recorder), new String[]{activity.getString(StringIds.button_no_sound_recorder)}, null);

            return false;
        } else {
            AlertDialogs.show(context, CommonStringRes.ic_record_audio, activity.getString(StringIds.title_no_microphone), activity.getString(StringIds.message_no_microphone), new String[]{activity.getString(StringIds.button_no_microphone)}, null);
            return false;
        }
    }

    /**
     * Same flow as captureImage, but the file, URI and toast use the fragment's activity, and the
     * result is delivered to the fragment's onActivityResult.
     */
    public static String captureImageFromFragment(Fragment fragment, int requestCode, File outputFile, String cameraName) {
        Intent callCameraApplicationIntent = null;
        boolean renameFile = false;
        try {
            callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (outputFile == null) {
                outputFile = createPictureFile(fragment.getActivity(), cameraName == null ? "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) : cameraName);
                renameFile = true;
            }
            if (outputFile != null) {
                final String authority = fragment.getActivity().getPackageName() + ".provider.file";
                final Uri outputMediaUri = FileProvider.getUriForFile(fragment.getActivity(), authority, outputFile);
                callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputMediaUri);
                fragment.startActivityForResult(callCameraApplicationIntent, requestCode);
            }

            return outputFile != null ? outputFile.getAbsolutePath() : null;
        } catch (Exception e) {
            if (renameFile && outputFile != null)
                outputFile.delete();
            ToastHelper.makeToastFromResource(fragment.getActivity(), StringIds.error_capture_image, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Captures into a new cache file named cameraName, or a timestamped name when null.
     */
    public static String captureImageFromFragmentNamed(Fragment fragment, int requestCode, String cameraName) {
        return captureImageFromFragment(fragment, requestCode, null, cameraName);
    }
}
