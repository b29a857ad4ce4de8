/*
 * Background service that watches the user's storage for new or changed packages and posts a
 * notification for each one, with actions to preview or dismiss it. onCreate waits for engine
 * initialization; startMonitoring then registers this service and a system event listener with the
 * package manager, and starts a media scan when six hours have passed since the last start. System
 * events with event 4 and state 1 record a path in pendingPaths. onEvent2 then skips notifying for
 * a recorded type 4 path and removes it. Notification actions return as start commands to this
 * same service, keyed by the action strings.
 */
package com.solrozo.qcm.workers;

import app.core.QEngine;
import app.core.QPackageManager;
import app.core.QuasatroApp;

import com.android.quasatro.core.memories.FileCache;
import app.storage.PreferenceStore;

import app.storage.PrefsHelper;
import app.events2.Arguments;
import app.events2.ImageLoader;
import app.resid.ColorIds;
import resid.DrawableIds;
import app.resid.ResourceIds;
import app.util.CommonUtils;
import app.util.PermissionUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.PayLoad;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


public class QMService extends Service implements QEngine.EngineListener {

    /**
     * Read by showNotification; it starts true and nothing in this class changes it.
     */
    static boolean notificationsEnabled = true;
    FileCache storageDir;
    /**
     * 0 before any scan, 1 while MediaScannerConnection is scanning, 2 once a path has reported
     * completion.
     */
    int scanState = 0;
    /**
     * Holds paths seen through eventListener that onEvent2 must not notify about; each one is
     * removed after its type 4 event.
     */
    final List pendingPaths = new ArrayList();
    private static final long MS_PER_HOUR = 60 * 60 * 1000;

    public QMService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Set in onCreate and cleared in onDestroy; isRunning only checks it for null.
     */
    static QMService instance;


    @Override
    public void onCreate() {
        super.onCreate();

        QMService.instance = this;

        // storageDir stays null until this promise resolves, and monitoring starts only then; if
        // initialization fails, the service stops itself.
        QcmMaker.getEngineInitialization().then(this::onEngineReady)
                .catchError(this::onEngineError);

    }

    private void onEngineReady(Integer errCode) {

        storageDir = QcmMaker.getDataStorage().getFileCache();
        startMonitoring();
    }
    private void onEngineError(Throwable error){

        stopSelf();

    }
    @Override
    public void onDestroy() {
        instance = null;

        QPackageManager  packageManager = QuasatroApp.getUserEngine();
        if(packageManager != null) {

            packageManager.removeListener(this, true);
            packageManager.getSystem().unRegisterEventListener(eventListener);
        }

        super.onDestroy();

    }

    /**
     * The cancel and preview intents target this service rather than an activity. A tapped action
     * therefore runs through onStartCommand, which also clears the notification by its id.
     */
    static Intent cancelIntent(Context context, int notificationId) {
        Intent cancelIntent = new Intent(context, QMService.class);
        cancelIntent.setAction(INTENT_CANCEL_NOTIFICATION);
        cancelIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        return cancelIntent;
    }
    static Intent previewIntent(Context context, QPackage qp, int notificationId) {
        Intent previewIntent = new Intent(context, QMService.class);
        previewIntent.setAction(INTENT_PREVIEW);
        previewIntent.setData(Uri.parse(qp.getUriString()));
        previewIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        return previewIntent;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // A null intent goes straight to the default handling without running any action; an
        // intent with no action counts as start.
        if(intent == null) return super.onStartCommand(null, flags, startId);

        action = intent.getAction();
        if(action == null) action = INTENT_START;

        switch (action) {

            case INTENT_STOP:

                stopSelf();
                break;
            case INTENT_START:

                Log.d("QMService", "command, start sent");
                break;
            case INTENT_PLAY:

                QcmMaker.getInstance2().createExerciseBuilder()
                        .setUri(intent.getData())
                        .getRunner(this);
                break;
            case INTENT_PREVIEW:

               openPreview(intent);
                break;
            case INTENT_CANCEL_NOTIFICATION:

                cancelNotification(intent);
                break;
            case INTENT_SCAN_STORAGE:

                // Only a scan in progress (state 1) blocks a new one; states 0 and 2 allow it.
                if(scanState != 1) scanDiscs();
                break;
        }


        return super.onStartCommand(intent, flags, startId);
    }

    private void openPreview(Intent intent) {
        PreviewerActivity.startPreview(this, intent.getDataString(), true);
        cancelNotification(intent);
    }

    /**
     * Scans every directory the package manager reports, and does nothing when there is no manager
     * or no directory. The completion listener is called once per path, so scanState becomes 2 and
     * the completed time is written after the first path finishes. The start time is stored right
     * after the request, without waiting for the scan.
     */
    private void scanDiscs() {

        QPackageManager manager  = QuasatroApp.getUserEngine();

        if(manager != null) {

            List<File> directories = manager.getDirectories();
            if(directories.isEmpty()) return;
            scanState = 1;
            String [] paths = new String[directories.size()];

            int i=0;
            while (i < directories.size()){

                paths[i] = directories.get(i).getAbsolutePath();

                i++;
            }

            MediaScannerConnection.scanFile(this, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {

                    scanState = 2;
                    getPreferences().putLong(KEY_LAST_SCAN_COMPLETED_TIME, System.currentTimeMillis());
                    getPreferences().putLong(KEY_LAST_SCAN_COMPLETED_TIME+"_path", System.currentTimeMillis());
                }
            });
            getPreferences().putLong(KEY_LAST_SCAN_START_TIME, System.currentTimeMillis());

        }

    }
    private static final String INTENT_SCAN_STORAGE = "scan_discs";
    private static final String INTENT_START = "start";
    private static final String INTENT_STOP = "stop";
    private static final String INTENT_PLAY = "play";
    private static final String INTENT_PREVIEW = "preview";
    private static final String INTENT_CANCEL_NOTIFICATION = "cancel_notification";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";


    /**
     * Registered in startMonitoring with type 0 and unregistered in onDestroy.
     */
    private QSystem.EventListener eventListener = new QSystem.EventListener() {
        @Override
        public void onEvent(QSystem system, int event, String path, int state, PayLoad payLoad) {

            // Only event 4 with state 1 is recorded, and each path is stored once.
            if(event == 4 && state == 1) {

                if(!pendingPaths.contains(path))
                    pendingPaths.add(path);
            }

        }
    };

    /**
     * Returns whether the service was already running before this start request, not whether the
     * start succeeded. It returns false when there is no context, no storage permission, or
     * startService throws.
     */
    public static boolean launch(Context context) {

        boolean running;

        if(context == null) return false;
        try {
            if(!PermissionUtils.hasStoragePermission(context)) return false;

            running = isRunning();
            Intent serviceIntent = new Intent(context, QMService.class);
            serviceIntent.setAction(INTENT_START);
            context.startService(serviceIntent);

            return running;
        } catch (Exception x) {

            x.printStackTrace();
        }
        return false;
    }
    public static boolean start(Context context) {
        return launch(context);
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * With no recorded start, the stored -1 makes the scan due at once. Otherwise it is due once
     * now is past the last start plus 21,600,000 ms; a start at 0 ms stays not due until
     * 21,600,001 ms.
     */
    public static boolean isScanDue() {
        // every 6 hours
        return getLastStartTime() + MS_PER_HOUR * 6 < System.currentTimeMillis();
    }

    private boolean isEnabled() {

        return PermissionUtils.hasStorageAccess(this);
    }
    private void startMonitoring() {

        if(isEnabled()) {

            QPackageManager  packageManager = QuasatroApp.getUserEngine();
            if(packageManager != null) {

                packageManager.startObserving(this);
                int type = 0;
                packageManager.getSystem().registerEventListener(eventListener, type);
            }

            // isScanDue must run before the start time is rewritten below. Otherwise it would
            // compare against the current time and never be due.
            boolean scanDue = isScanDue();
            PrefsHelper prefs = getPreferences();
            if(prefs != null) {

                prefs.putLong(KEY_LAST_START_TIME, System.currentTimeMillis());

            }

            if(scanDue) scanDiscs();
        }else {
            // Without storage access the service stops instead of monitoring.
            stopSelf();
        }
    }
    /**
     * Builds a high-priority notification for qp: tapping it opens the previewer, and its two
     * actions send cancel and preview commands back to this service. All three PendingIntents use
     * notificationId as their request code, so a later notification with the same id updates them.
     */
    private void showNotification(final QPackage qp, Bitmap icon){
        if(!notificationsEnabled) return;

        int notificationId = notificationId(qp);
        QSummary summary = qp.getSummary();

        Intent intent = new Intent(this, PreviewerActivity.class);
        intent.setData(Uri.parse(qp.getUriString()));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent cancelIntent = PendingIntent.getService(this, notificationId, cancelIntent(this, notificationId), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent previewIntent = PendingIntent.getService(this, notificationId, previewIntent(this, qp, notificationId), PendingIntent.FLAG_UPDATE_CURRENT);

        // The result picks the wording in buildDescription: 3 selects the new-package message, and
        // any other value the changed-package one.
        int comprState = QuasatroApp.getUserEngine().compareWithIndexed(qp);
        Notification.Builder b= new Notification.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(DrawableIds.ic_notification)
                .setContentTitle(getString(ResourceIds.new_file_detected))
                .setLargeIcon(icon)
                .setStyle(new Notification.BigTextStyle().bigText(buildDescription(summary, comprState)))
                .addAction(DrawableIds.ic_action_cancel, getString(ResourceIds.action_cancel), cancelIntent)
                .addAction(DrawableIds.ic_action_preview, getString(ResourceIds.action_preview), previewIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH);

        b.setCategory("event");

        b.setColor(getResources().getColor(ColorIds.notification_color));


        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("qcm_service", "New file detected", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
        b.setChannelId(channel.getId());

        notificationManager.notify(notificationId, b.build()); // unique id of notification
    }
    private void cancelNotification(Intent intent) {

        Bundle extras = intent.getExtras();
        int notificationId = extras.getInt(EXTRA_NOTIFICATION_ID, -1);
        // A missing extra reads as -1; only positive ids are cancelled.
        if (notificationId > 0) {
            NotificationManager notificationManager
                    = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }
    /**
     * Posts with the bundled default icon when the summary has no icon URI or the load fails, and
     * otherwise with the loaded bitmap at quality 95. For a URI icon, posting happens inside the
     * loader callback rather than in this method.
     */
    private void loadIconAndNotify(QPackage qp){

        QSummary summary = qp.getSummary();
        if(StringUtils.isEmpty(summary.getIconUri())){
            notifyWithBitmap(qp, BitmapFactory.decodeResource(getResources(),DrawableIds.default_package_icon));
            return;
        }

        ImageLoader loader = QuasatroApp.getUserEngine().getImageLoader(qp);

        loader.setQuality(95);

        loader.load(summary.getIconUri(), new ImageLoader.ImageLoadListener() {
            @Override
            public boolean onLoadStarted(ImageLoader.ImageLoadTarget image) {
                return false;
            }

            @Override
            public boolean onLoaded(ImageLoader.ImageLoadTarget image, Bitmap result) {

                notifyWithBitmap(qp, result);
                return false;
            }

            @Override
            public boolean onLoadFailed(ImageLoader.ImageLoadTarget image, Throwable error) {

                notifyWithBitmap(qp, BitmapFactory.decodeResource(getResources(),DrawableIds.default_package_icon));
                return false;
            }

            @Override
            public void onLoadCompleted(ImageLoader.ImageLoadTarget image, boolean peek) {

            }
        });

    }
    /**
     * Any exception from building or posting is swallowed and shows only as the false return,
     * which the callers ignore.
     */
    private boolean notifyWithBitmap(QPackage qp, Bitmap bitmap) {

        try {
            showNotification(qp, bitmap);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onEvent2(QSystem e, int eventType, String message, Arguments data) {


        QPackage qp;

        // For type 4, message is treated as a file URI or path. A path recorded by eventListener
        // is skipped and then dropped from pendingPaths, whether or not a notification was shown.
        if(eventType == 4) {

            if(!pendingPaths.contains(message)) {

                File cacheDir = storageDir.getRootDir();
                String cacheRoot = cacheDir.getAbsolutePath();
                String path = message.replaceFirst("file://", "");
                // files inside the app's own cache directory are ignored
                if(!path.startsWith(cacheRoot)) {
                    try {


                        qp = QuasatroApp.getUserEngine().readPackageUri(message);
                        loadIconAndNotify(qp);


                    } catch (Exception x){ x.printStackTrace(); }
                }
            }

            pendingPaths.remove(message);
        }

    }

    /**
     * All timestamps here live in the store named QMService. The getters return -1 when the store
     * is missing or the key was never written.
     */
    static PreferenceStore getPreferences() {
        return QuasatroApp.getStorage("QMService");
    }
    private static final String KEY_LAST_START_TIME = "last_start_time";
    private static final String KEY_LAST_SCAN_START_TIME = "last_scan_start_time";
    private static final String KEY_LAST_SCAN_COMPLETED_TIME = "last_scan_completed_time";

    public static final long getLastStartTime() {
        PrefsHelper prefs = getPreferences();
        if(prefs == null) return -1;
        return prefs.getLong(KEY_LAST_START_TIME, -1);
    }

    public static final long getLastStartingTime() {
        return getLastStartTime();
    }

    public static final long getLastScanCompletedTime() {
        PrefsHelper prefs = getPreferences();
        if(prefs == null) return -1;
        return prefs.getLong(KEY_LAST_SCAN_COMPLETED_TIME, -1);
    }


    /**
     * Builds the body from the status message, a blank line and the title, then subject, level and
     * description lines only when each is present. The description passes through
     * ensureEndsWithPunctuation.
     */
    private CharSequence buildDescription(QSummary summary, int state) {

        String text;

        text = getString(state == 3 ? ResourceIds.new_package_message : ResourceIds.changed_package_message);
        text += "\n\n"+ getString(ResourceIds.label_title)+": "+summary.getTitle();

        boolean emptySubject = summary.getSubject() == null || StringUtils.isEmpty(summary.getSubject().getTitle());

        if(!emptySubject) text += "\n"+getString(ResourceIds.label_subject)+": "+summary.getSubject().getTitle();
        if(summary.getLevel() != null) text += "\n"+getString(ResourceIds.label_level)+": "+ CommonUtils.getLevelTitle(this, summary.getLevel());


        if(!StringUtils.isEmpty(summary.getDescription())) text += "\n"+ StringUtils2.ensureEndsWithPunctuation(summary.getDescription(), "");


        return text;
    }
    /**
     * Derives a notification id of at most six digits. Without a summary id, it formats the update
     * time as HHmmss, or the current time when there is none, so 14:03:27 gives 140327. Otherwise
     * the absolute hash code is cut to its first six digits, so 1234567890 gives 123456.
     */
    private static int notificationId(QPackage qp) {

        QSummary summary = qp.getSummary();
        String uid = summary.getId();
        Date date;
        String id;

        int nid;

        if(StringUtils.isEmpty(uid)) {

            date = qp.getSummary().getUpdatedAtTimeStamp() > 0 ? new Date(qp.getSummary().getUpdatedAtTimeStamp()) : new Date();
            nid = Integer.valueOf((new SimpleDateFormat("HHmmss")).format(date));
        }
        else {

            id = ""+ Math.abs(uid.hashCode());
            nid = Integer.valueOf(id.length() > 6 ? (id.substring(0, 6)) : id);
        }

        return nid;
    }
}
