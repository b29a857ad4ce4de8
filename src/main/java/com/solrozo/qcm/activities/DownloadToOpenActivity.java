/*
 * Starts file downloads through the system DownloadManager, either from the static helpers or from
 * a short-lived activity that reads the target from its Intent, shows a toast with the outcome and
 * finishes. enqueueDownload picks the route. Without all-files access, the file goes to a public
 * directory that mirrors the workspace path. Otherwise downloadOrBrowse saves to Downloads when
 * storage permission is held, and opens the link in a browser when it is not. The helpers return a
 * DownloadManager id, 0 for the browser hand-off, or -1 on failure.
 */
package com.solrozo.qcm.activities;

import app.util.PermissionUtils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import network.ConnectionInfo;
import app.resid.LayoutIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.util.List;

public class DownloadToOpenActivity extends AppCompatActivity {

    /**
     * Intent extra names for the public directory type and the path below it, both read by
     * onCreate. A missing type makes onCreate use enqueueDownload instead.
     */
    public static String destinationDirTypeKey = "destinationDirType";
    public static String destinationDirSubPathKey = "destinationDirSubPath";
    public static final long enqueueDownload(Context w, Uri uri) {
        if (QcmMaker.getDataStorage().lacksAllFilesAccess())
            return enqueueToAppDir(w, uri);

        return downloadOrBrowse(w, uri);
    }

    public static final long enqueueToPublicDir(Context context, Uri uri, String type, String fileName) {
        try {

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir(type, fileName);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Any exception while building or enqueueing the request is swallowed and reported as
            // -1.
            return downloadManager.enqueue(request);

        } catch (Exception e) {

        }

        return -1;
    }

    public static final long downloadOrBrowse(Context context, Uri uri) {

        if (PermissionUtils.hasStoragePermission(context))
            return enqueueToPublicDir(context, uri, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());

        // Without storage permission, hand the link over to a browser
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            intent.setData(uri);
            context.startActivity(intent);
            return 0;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public static final long enqueueToAppDir(Context context, Uri uri) {
        File workspaceFile = QcmMaker.getDataStorage().getWorkspaceFile();

        File dir = Environment.getExternalStorageDirectory();
        // Removes the external storage root from the workspace path to get a path relative to it.
        // For a workspace at /storage/emulated/0/Documents/Qcm with root /storage/emulated/0, this
        // leaves /Documents/Qcm.
        Uri storageUri = Uri.parse(workspaceFile.getAbsolutePath().replaceFirst(dir.getAbsolutePath(), ""));
        List<String> pathList = storageUri.getPathSegments();
        String type = Environment.DIRECTORY_DOWNLOADS;
        String fileName = uri.getLastPathSegment();

        // With two or more segments, the first one becomes the public directory type and the rest
        // goes in front of the file name. For example, [Documents, Qcm] with a link ending in
        // quiz.md gives type Documents and file /Qcm/quiz.md. A single segment keeps Downloads and
        // the bare file name.
        if (pathList.size() > 1) {
            type = pathList.get(0);
            fileName = storageUri.getPath().replaceFirst("/" + type, "") + "/" + fileName;
        }

        return enqueueToPublicDir(context, uri, type, fileName);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_download);

        Intent intent = getIntent();
        // Only a missing action or ACTION_VIEW is handled. Any other action, or a missing
        // connection, goes straight to finish without a download.
        if(intent.getAction() == null || intent.getAction().equals(Intent.ACTION_VIEW)) {
            if (ConnectionInfo.isConnected(this)) {
                Uri uri = intent.getData();
                String type = intent.getStringExtra(destinationDirTypeKey);
                String fileName = intent.getStringExtra(destinationDirSubPathKey);
                long downloadId;

                if(!TextUtils.isEmpty(type)){
                    if(TextUtils.isEmpty(fileName))
                        fileName = uri.getLastPathSegment();

                    downloadId = enqueueToPublicDir(this, uri, type, fileName);
                }
                else downloadId = enqueueDownload(this, uri);

                // Any result of 0 or more counts as started, including the 0 returned by the
                // browser hand-off.
                ToastHelper.makeToastFromResource(this, downloadId >= 0 ? StringIds.download_started : StringIds.download_failed, Toast.LENGTH_SHORT).show();
            } else
                ToastHelper.makeToastFromResource(this, StringIds.no_connection, Toast.LENGTH_LONG).show();
        }

        // Runs in every case, so the activity never stays on screen.
        finish();

    }

}
