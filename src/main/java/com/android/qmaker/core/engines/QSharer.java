/*
 * Shares quiz packages and the installed APK through the Android share sheet, staging any
 * generated file in a "temps" cache directory. A package whose file already exists is sent as is;
 * otherwise it is built into the cache first and, when it has a summary, renamed after its title.
 * Every path ends in the private share(File, String), which requires an existing file, wraps it in
 * a FileProvider content URI and starts a chooser from the application context.
 */
package com.android.qmaker.core.engines;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.android.qmaker.core.R;
import com.android.quasatro.core.memories.FileCache;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.utils.FileIoInterface;
import com.quasatro.core.utils.QFileUtils;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import com.solrozo.qcm.engines.QcmMaker;

public class QSharer {
    FileCache fileCache;
    Context applicationContext;

    public QSharer(Context applicationContext) {
        this.applicationContext = applicationContext;
        fileCache = FileCache.newCacheInstance(getApplicationContext(), "temps");
        // The empty .nomedia marker keeps staged copies out of media indexing, and QReader's scan
        // and search also skip directories holding it; failing to create it is only logged.
        if (!fileCache.getFile(".nomedia").exists()) {
            try {
                fileCache.getFile(".nomedia").createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public File getWorkDirectory() {
        return fileCache.getRootDir();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * call this to share the file
     */
    public void share(QPackage qPackage) throws IOException {
        // Projects go to the project overload, which builds a file every time instead of looking
        // for one on disk.
        if (qPackage instanceof QProject) {
            share((QProject) qPackage);
        } else {
            File file = FileIoInterface.create(QFileUtils.getURI(qPackage));
            // A missing path or a directory counts as no file, so the package is built into the
            // cache and flagged as built for the rename below.
            if (!file.exists() || file.isDirectory())
                file = null;
            boolean built = file == null;
            if (file == null) {
                String path = getTempUri(qPackage);
                file = FileIoInterface.create(QcmMaker.builder().build(qPackage, path).getUriString());
            }
            // A built file with a summary is renamed to "<title>.qcm" in its own directory. When the
            // package came from an existing file, or the rename does not succeed, the file is
            // shared as is.
            File newName = file;
            if (built && qPackage.getSummary() != null) {
                newName = new File(file.getParentFile(), qPackage.getSummary().getTitle() + ".qcm");
                if (!file.renameTo(newName))
                    newName = file;
            }
            shareQPackageFile(newName);
        }
    }

    /**
     * call this to share the file
     */
    public void share(QProject qPackage) throws IOException {
        File file;
        file = FileIoInterface.create(QcmMaker.builder().build(qPackage).getUriString());
        shareQPackageFile(file);
    }

    private String getTempUri(QPackage qPackage) {
        QSummary summary = qPackage.getSummary();
        String title = qPackage.getName();
        // With a summary titled "Algebra" and code version 3 the staged name is "Algebra-v3";
        // without a summary the package name is used unchanged.
        title = summary != null ? summary.getTitle() + "-v" + summary.getConfig().getCodeVersion() : title;
        return QReader.SCHEME + "://" + new File(fileCache.getRootDir(), title).getAbsolutePath();
    }

    private void shareQPackageFile(File file) throws FileNotFoundException {
        share(file, String.format(getString(R.string.content_message_qp_share), file.getName()));
    }

    private void share(File file, String content) throws FileNotFoundException, IllegalArgumentException {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (!file.exists()) {
            throw new FileNotFoundException("file not found :" + file);
        }
        shareIntent.setType(getMimeType(file));
        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws IllegalArgumentException, which this method lets propagate.
        String authority = applicationContext.getPackageName() + ".provider";
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(applicationContext, authority, file));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent = Intent.createChooser(shareIntent, getString(R.string.txt_share_using));
        // NEW_TASK is needed because the chooser is started from an application context rather
        // than an Activity.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(shareIntent);
    }

    private String getMimeType(File file) {
        String absolutionPath = file.getAbsolutePath();
        // The guess uses only the file name; when it yields nothing, a .qcm name is sent as
        // application/zip and any other name as application/octet-stream.
        String mimeType = URLConnection.guessContentTypeFromName(absolutionPath);

        if (TextUtils.isEmpty(mimeType)) {
            if (absolutionPath.endsWith(".qcm")) {
                return "application/zip";
            } else {
                return "application/octet-stream";
            }
        }
        return mimeType;
    }

    /**
     * Shares the installed APK of the application
     *
     * @return true if the APK is shared, false otherwise
     */
    public boolean shareApplication() {
        try {
            File source = ToolKits.Software.getApplicationInstallationFile(applicationContext, applicationContext.getPackageName());
            // The APK copy goes to apk/<application name>.apk inside the cache, creating that
            // directory on first use; only IOException is turned into a false result.
            File destination = fileCache.getFile("apk/" + com.android.quasatro.core.utils.ToolKits.getApplicationName(applicationContext) + ".apk");
            if (!destination.getParentFile().exists())
                destination.getParentFile().mkdirs();
            ToolKits.Stream.copyStream(source, destination);
            share(destination, getString(R.string.content_message_apk_share));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getString(int res) {
        return applicationContext.getString(res);
    }
}
