/*
 * Starts Android share intents for single files, content uris, packages, several projects and the
 * app's own APK. Local files are exposed through FileProvider with the authority "<package
 * name>.provider.file". When a file lies outside the provider's paths, getProviderUri copies it
 * into a shared "qcmfiles" cache and that copy is shared instead. Packages that are not yet a
 * single file are first built by the build engine into the "temps" directory. Intents start with
 * FLAG_ACTIVITY_NEW_TASK, so the context does not need to be an activity.
 */
package app.core;

import com.android.quasatro.core.memories.FileCache;
import app.document.DocumentInfo;
import app.res.CheckupStrings;
import app.util.CommonUtils;
import app.util2.PackageUtils;
import app.util2.StreamUtils;
import app.util2.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper
{
    Context context;
    FileCache tempDirectory;

    /**
     * The ".nomedia" marker keeps media scanners out of the temps directory; a failure to create
     * it is printed and ignored.
     */
    ShareHelper(Context context)
    {
        this.context = context;
        this.tempDirectory = FileCache.fromName(getContext(), "temps");
        if (!tempDirectory.getFile(".nomedia").exists())
        {
            try
            {
                tempDirectory.getFile(".nomedia").createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies only when the cached copy is missing or its timestamp differs, then gives the copy
     * the source's timestamp so the next call reuses it. Copies are named by file name alone, so
     * files with the same name from different folders replace each other. Checked errors are
     * passed on unchecked.
     */
    private Uri getProviderUri(File toShare, String authority)
    {
        try
        {
            File dest = FileCache.fromSharedName(getContext(), "qcmfiles").getFile(toShare.getName());

            if (!dest.exists() || toShare.lastModified() != dest.lastModified())
            {
                dest.createNewFile();
                StreamUtils.copyFile(toShare, dest);
                dest.setLastModified(toShare.lastModified());
            }


            return FileProvider.getUriForFile(context, authority + ".provider.file", dest);
        }
        catch (Throwable e)
        {
            // passes checked errors on without declaring them
            throw rethrow(e);
        }
    }

    private String mimeTypeOf(File file)
    {
        return guessMimeType(file.getAbsolutePath());
    }

    /**
     * Falls back when the JDK name table has no type: "quiz.qcm" gives "application/zip", and any
     * other unknown name gives "application/octet-stream".
     */
    private String guessMimeType(String path)
    {
        String mimeType = URLConnection.guessContentTypeFromName(path);

        if (StringUtils.isEmpty(mimeType))
        {
            if (path.endsWith(".qcm"))
                mimeType = "application/zip";
            else
                mimeType = "application/octet-stream";

        }

        return mimeType;
    }

    private String getText(int resId)
    {
        return context.getString(resId);
    }

    private String getFormattedText(int resId, Object... formatArgs)
    {
        return context.getString(resId, formatArgs);
    }

    private String packageFileUri(QPackage p)
    {
        QSummary summary = p.getSummary();
        String filename = p.getName();

        if (summary != null)
            filename = summary.getTitle() + "-v" + summary.getConfig().getCodeVersion();

        return "file://" + new File(tempDirectory.getDirectory(), filename).getAbsolutePath();

    }

    /**
     * Always uses the zip type and puts the document's name in the message.
     */
    private void shareAsZip(DocumentInfo projectDoc)
    {
        String file = projectDoc.getName();
        String mimeType = "application/zip";
        String content = String.format(getText(CheckupStrings.share_file_message), file);
        shareMedia(projectDoc, content, mimeType);
    }

    /**
     * A missing file throws FileNotFoundException before any intent starts. FileProvider is tried
     * on the file itself first; if it refuses the path, the copy from getProviderUri is shared
     * instead.
     */
    private void sendFile(File toShare, String content) throws FileNotFoundException
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        if (!toShare.exists()) {
            throw new FileNotFoundException("file not found :" + toShare);
        }

        sendIntent.setType(mimeTypeOf(toShare));


        Uri uri;
        String authority = context.getPackageName();

        try {
            uri = FileProvider.getUriForFile(context, authority + ".provider.file", toShare);
        } catch (Exception e) {
            uri = getProviderUri(toShare, authority);
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, toShare.getName());
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);

        Intent chooserIntent = Intent.createChooser(sendIntent, getText(CheckupStrings.share_chooser_title));
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);

    }

    private void shareFile(File toShare) throws FileNotFoundException
    {
        String content = String.format(getText(CheckupStrings.share_file_message), toShare.getName());
        sendFile(toShare, content);
    }

    /**
     * Builds the default file for the project, passing solve to the build, and shares the built
     * file.
     */
    private void shareProject(QProject project, boolean solve) throws IOException
    {
        QPackage apk = QuasatroApp.getBuildEngine().buildDefault(project, solve);
        File toShare = DirectoryFileIoInterface.resolveFile(apk.getUriString());
        shareFile(toShare);
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * The ".nomedia" marker is only created for the directory set in the constructor.
     */
    public void setTempDirectory(FileCache tempDirectory)
    {
        this.tempDirectory = tempDirectory;
    }

    public boolean shareApp()
    {
        return shareApk(null);
    }

    /**
     * Copies the installed APK to temps/apk/<app name>.apk and shares that copy. An empty message
     * is replaced by the package name in the text. Any IOException, including a missing copy, is
     * printed and gives false.
     */
    public boolean shareApk(String message)
    {
        try
        {
            File apk = PackageUtils.getPackageApkFile(context, context.getPackageName());
            File storage = tempDirectory.getFile("apk/" + CommonUtils.getAppName(context) + ".apk");
            if (!storage.getParentFile().exists())
                storage.getParentFile().mkdirs();
            StreamUtils.copyFile(apk, storage);

            String content = getFormattedText(CheckupStrings.share_app_message, StringUtils.isEmpty(message) ? context.getPackageName() : message);
            sendFile(storage, content);

            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null mimeType is taken from the document, then from the content resolver, and otherwise
     * guessed from the name.
     */
    public void shareMedia(DocumentInfo docInfo, String text, String mimeType)
    {
        String name = docInfo.getName();
        Uri source = docInfo.getUri();

        if (mimeType == null)
        {
            mimeType = docInfo.getType();
            if (mimeType == null)
                mimeType = getContext().getContentResolver().getType(source);

        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(mimeType != null ? mimeType : guessMimeType(name));
        sendIntent.putExtra(Intent.EXTRA_STREAM, source);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, name);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        Intent chooserIntent = Intent.createChooser(sendIntent, getText(CheckupStrings.share_chooser_title));
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    /**
     * Directory-backed projects are built and shared as files, and content uris are shared
     * directly. File paths and bare paths go through the build below when needed. An empty message
     * becomes the package name.
     */
    public void sharePackage(QPackage packageObj, boolean solve, String message) throws IOException
    {
        if (packageObj instanceof QProject && packageObj.getSystem().getIoInterface() instanceof DirectoryFileIoInterface)
        {
            shareProject((QProject) packageObj, solve);
            return;
        }

        message = StringUtils.isEmpty(message) ? context.getPackageName() : message;
        String text, name;

        Uri source = Uri.parse(packageObj.getUriString());

        // handling content:// uris
        if ("content".equals(source.getScheme()))
        {
            if (DocumentsContract.isDocumentUri(getContext(), source))
                shareAsZip(DocumentInfo.fromUri(getContext(), source));
            else
            {
                // A % in the message is doubled because text is formatted a second time with name:
                // "50% off" goes in as "50%% off" and comes out of String.format as "50% off"
                // instead of breaking the format.
                text = getFormattedText(CheckupStrings.share_file_message, message.replace("%", "%%"));
                name = packageObj.getName();
                shareUri(source, name, String.format(text, name));
            }

            return;
        }



        // got "file://" or "/" scheme
        File toShare = DirectoryFileIoInterface.resolveFile(QFileUtils.getURI(packageObj));

        // A missing file or a directory is first built into the temps directory, then renamed to
        // "<title>.qcm". If there is no summary or the rename fails, the built file is shared under
        // its own name.
        if (!toShare.exists() || toShare.isDirectory())
        {
            String apkUri = packageFileUri(packageObj);

            QPackage apk = QuasatroApp.getBuildEngine().build(packageObj, apkUri, solve);

            toShare = DirectoryFileIoInterface.resolveFile(apk.getUriString());
            if (packageObj.getSummary() != null)
            {
                File renamed = new File(toShare.getParentFile(), packageObj.getSummary().getTitle() + ".qcm");
                if (toShare.renameTo(renamed))
                    toShare = renamed;
            }
        }

        shareFile(toShare);

    }

    /**
     * File uris and uris without a scheme become provider uris, with the same copy fallback that
     * sendFile uses; other uris are passed on unchanged. The type is always application/zip.
     */
    public void shareProjects(List<QPackage> packages)
    {
        Uri uri;
        List<Uri> sources = new ArrayList<>();
        String authority = context.getPackageName();


        for (QPackage qpackage : packages)
        {
            uri = Uri.parse(qpackage.getUriString());
            if (uri.getScheme() == null || uri.getScheme().equals("file"))
            {
                File file = new File(uri.getPath());
                try {
                    sources.add(FileProvider.getUriForFile(context, authority + ".provider.file", file));
                } catch (Exception e) {
                    sources.add(getProviderUri(file, authority));
                }
            }
            else
                sources.add(uri);
        }

        String mimeType = "application/zip";
        String subject = "Q-maker";
        String content = context.getString(CheckupStrings.share_projects_subject, sources.size(), subject);

        shareMultiple(sources, mimeType, content);
    }

    /**
     * The type comes from the content resolver, or is guessed from name when the resolver has
     * none.
     */
    public void shareUri(Uri source, String name, String message)
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String type = getContext().getContentResolver().getType(source);
        sendIntent.setType(type != null ? type : guessMimeType(name));
        sendIntent.putExtra(Intent.EXTRA_STREAM, source);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, name);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        Intent chooserIntent = Intent.createChooser(sendIntent, getText(CheckupStrings.share_chooser_title));
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    /**
     * No chooser here. The text goes in EXTRA_SUBJECT, and a null mimeType leaves the type unset.
     */
    public void shareMultiple(List<Uri> sources, String mimeType, String content)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, content);


        if (mimeType != null)
            sendIntent.setType(mimeType);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(sources));
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(sendIntent);
    }

    /**
     * Never returns: the erased cast throws the original throwable unchanged, whether it is
     * checked or not.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
