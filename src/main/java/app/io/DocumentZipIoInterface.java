/*
 * Handles documents reached through Android's Storage Access Framework. A URI without a fragment
 * is a whole archive document, and a URI with a fragment names an entry inside it. Fragment-less
 * calls act on the document directly through DocumentsContract, DocumentInfo and the
 * ContentResolver. Fragment calls are mapped by resolveStripped to an archive URI and handed to
 * the delegate. After a delete or move, notifyChanged tells observers of Downloads or
 * external-storage URIs about the change. The writer from getWriter either caches through the
 * delegate or streams fresh entries straight into the target document.
 */
package app.io;

import app.document.DocumentInfo;
import app.util.DocumentFileUtils;
import app.util.FileUtils2;
import app.util.PermissionUtils;
import app.util2.StreamUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DocumentZipIoInterface extends ZipContentIoInterface {
    public DocumentZipIoInterface(Context context) {
        super(context);
    }

    /**
     * Document URIs are deleted through DocumentInfo. Other URIs go only through
     * ContentResolver.delete, which needs API 30 and counts as success when at least one row is
     * removed. On older releases a non-document URI is never deleted.
     */
    private boolean deleteUri(Uri uri) {
        boolean isDocument = DocumentsContract.isDocumentUri(context, uri);
        if (isDocument) {
            DocumentInfo documentInfo = DocumentInfo.fromUri(context, uri);
            return documentInfo != null && documentInfo.delete();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                return context.getContentResolver().delete(uri, new Bundle()) > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Keeps only Downloads or external-storage URIs and replaces each with its children URI,
     * skipping any for which childrenUri returns null. An empty result means nothing is notified.
     */
    private List<Uri> toNotifyUris(Uri... uris) {
        List<Uri> toNotify = new ArrayList<>();
        Uri uri1;
        for (Uri uri : uris)
            if (FileUtils2.isDownloadsOrExternalUri(uri))
                if ((uri1 = DocumentFileUtils.childrenUri(uri)) != null)
                    toNotify.add(uri1);
        return toNotify;
    }

    @Override
    public boolean delete(String _uri) {
        Uri uri = Uri.parse(_uri);

        if (uri.getFragment() == null) {
            // Cache removal, grant release and notification run only after a successful delete; a
            // failed delete falls through to return false.
            if (deleteUri(uri)) {
                if (cache != null)
                    cache.getFile(_uri).delete();
                // prefix | write | read grant flags
                PermissionUtils.releasePersistedUri(context, uri, 0x00000080 | 0x00000002 | 0x00000001);

                // A notification failure is only logged, so the delete still reports true.
                try {
                    notifyChanged(uri);
                } catch (Exception e) {
                    Log.w("ZipDocIOI", "unable to notify the content provider regarding the new deleted content at <" + _uri + "> cause: " + e);
                }

                return true;
            }
        } else {
            try {
                // The second value of the pair is the archive URI. The encoded fragment is encoded
                // once more, because the delegate's delete decodes it twice (URI.getFragment, then
                // URLDecoder.decode).
                Pair<File, String> stripped = resolveStripped(_uri);
                // Without a delegate or a resolved archive URI, the entry delete reports false.
                if (delegate != null && stripped.second != null)
                    return delegate.delete(Uri.parse(stripped.second).buildUpon().fragment(uri.getEncodedFragment()).build().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public boolean exists(String _uri) {

        Uri uri = Uri.parse(_uri);

        // A fragment-less URI that is not a document URI always reports false.
        if (uri.getFragment() == null) {

            if (DocumentsContract.isDocumentUri(context, uri)) {
                DocumentInfo documentInfo = DocumentInfo.fromUri(context, uri);
                return documentInfo != null && documentInfo.exists();
            }

        } else {


            try {
                Pair<File, String> stripped = resolveStripped(_uri);
                // Unlike delete, the fragment is passed on in its encoded form without a second
                // round of encoding.
                if (delegate != null && stripped.second != null)
                    return delegate.exists(Uri.parse(stripped.second).buildUpon().encodedFragment(uri.getEncodedFragment()).build().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    protected void notifyChanged(Uri... uris) {

        List<Uri> toNotify = toNotifyUris(uris);
        if (!toNotify.isEmpty()) {
            // On API 30 and later all URIs go in one notifyChange call with no flags. Earlier
            // releases notify each URI separately without requesting a network sync.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.getContentResolver().notifyChange(toNotify, null, 0);
            } else {
                for (Uri _uri : toNotify)
                    context.getContentResolver().notifyChange(_uri, null, false);
            }
        }
    }

    @Override
    public long getLastModifiedAt(URI _uri) {

        Uri uri = Uri.parse(_uri.toString());
        // Dropping the fragment makes an entry URI report the last-modified time of its archive
        // document. The method returns 0 for non-document URIs or when no DocumentInfo is found.
        uri = uri.buildUpon().fragment(null).build();

        if (DocumentsContract.isDocumentUri(context, uri)) {
            DocumentInfo documentInfo = DocumentInfo.fromUri(context, uri);
            if (documentInfo != null)
                return documentInfo.lastModified();
        }
        return 0;
    }

    @Override
    public int getSupportedOperationFlags(String _uri) {

        // Without a delegate, no operation is offered.
        if (!(delegate != null))
            return 0;

        try {

            Uri uri = Uri.parse(_uri);
            // A null cursor or an empty result throws inside this block and ends in the outer
            // catch, which returns 0.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null);

            int flags;
            try {
                cursor.moveToNext();
                flags = cursor.getInt(0);
            } finally {
                cursor.close();
            }

            // Take a Downloads URI with flags 0x46 and no persisted permission: 0x46 & 0x18 is 0,
            // so the result depends on canOpen below. With the permission, the flags become 0x46 |
            // 0x818 = 0x85E.
            if (FileUtils2.isDownloadsOrExternalUri(uri)) {
                // widen the flags when the permission is persisted, otherwise keep only the 0x18 bits
                if (PermissionUtils.hasPersistedPermission(context, uri)) {
                    flags |= 0x818;
                } else {
                    flags &= 0x18;
                }
            }

            int max = 0x10;
            // A zero flag set yields 0x10, or 22 (0x16) when the URI opens in read-write mode.
            // Otherwise 0x10 is OR-ed in, so flags 0x6 give 0x16.
            if (flags == 0) {
                if (canOpen(uri, "rw"))
                    max = 22;
            } else {
                max = 0x10 | flags;
            }

            return max;
        } catch (Exception e) {
        }

        return 0;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage QPackage) {
        // An archive that already has content, or a missing file cache, is written through
        // CachedWriter and the delegate. Only an empty archive with a file cache is streamed
        // directly.
        if (getContentLength(QFileUtils.createURI(QPackage.getUriString())) > 0)
            return new CachedWriter(QPackage, delegate);


        if (fileCache == null) {
            return new CachedWriter(QPackage, delegate);
        }
        return (new IOHandler.QWriter(QPackage) {

            Uri targetUri;
            ZipOutputStream zipStream;

            @Override
            protected void onBeginTransaction(QPackage QPackage, URI targetLocation) throws FileNotFoundException {
                // Tree URIs are turned into document URIs. A target that does not exist yet is
                // looked up with DocumentFileUtils.findFile, and a null result aborts the
                // transaction with FileNotFoundException.
                targetUri = Uri.parse(QPackage.getUriString());
                if (!DocumentsContract.isDocumentUri(context, targetUri)) {
                    if (DocumentFileUtils.isTreeUri(targetUri)) {
                        targetUri = DocumentFileUtils.toDocumentUri(targetUri);
                    }
                }
                if (!DocumentZipIoInterface.this.exists(QPackage.getUriString())) {
                    DocumentInfo targetFile = DocumentFileUtils.findFile(context, targetUri);
                    if (targetFile == null)
                        throw new FileNotFoundException("Unable to create document at uri:" + targetUri);
                    targetUri = targetFile.getUri();
                }
                // The zip stream wraps the document's output stream and is shared by every entry
                // of this transaction.
                OutputStream outputStream = context.getContentResolver().openOutputStream(targetUri, "w");
                zipStream = new ZipOutputStream(outputStream);
            }

            @Override
            protected void onCommitChanges() throws IOException {
                super.onCommitChanges();
                // Observers are notified only after the inherited commit has run.
                DocumentZipIoInterface.this.notifyChanged(targetUri);
            }

            @Override
            protected boolean onEntryWritten(IOHandler.QEntry entry, boolean modified) {
                return false;
            }


            @Override
            protected OutputStream openOutputStream(URI uri) throws IOException {
                // Each call starts a new entry on the single shared zip stream, which closes the
                // previous entry, so entries are written one at a time. A null fragment makes the
                // ZipEntry constructor throw NullPointerException, and a repeated name makes
                // putNextEntry throw ZipException.
                String name = uri.getFragment();
                ZipEntry zipEntry = new ZipEntry(name);
                zipStream.putNextEntry(zipEntry);
                return zipStream;
            }
        });
    }

    @Override
    public boolean isOperationSupported(String _uri, IOInterface.Operation operation) {

        // The provider's COLUMN_FLAGS for the URI decide each answer. READ is granted once the
        // query succeeds. A failed query, a missing delegate or an unlisted operation gives false.
        ZipFileIO zipFileIO = this.delegate;

        if (zipFileIO != null) {

            try {
                Uri uri = Uri.parse(_uri);

                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = contentResolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null);
                int supported;
                try {
                    cursor.moveToNext();
                    supported = cursor.getInt(0);
                } finally {
                    cursor.close();
                }

                if (operation == IOInterface.Operation.WRITE) {
                    return (supported & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
                } else if (operation == IOInterface.Operation.READ) {
                    return true;
                } else if (operation == IOInterface.Operation.DELETE) {
                    return (supported & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0;
                } else if (operation == IOInterface.Operation.MOVE) {
                    return (supported & DocumentsContract.Document.FLAG_SUPPORTS_MOVE) != 0;
                } else if (operation == IOInterface.Operation.RENAME) {
                    return (supported & DocumentsContract.Document.FLAG_SUPPORTS_RENAME) != 0;
                } else if (operation == IOInterface.Operation.COPY) {
                    return (supported & DocumentsContract.Document.FLAG_SUPPORTS_COPY) != 0;
                } else if (operation == IOInterface.Operation.METADATA) {
                    return (supported & DocumentsContract.Document.FLAG_SUPPORTS_METADATA) != 0;
                }
            } catch (Exception e) {
            }
        }

        return false;
    }

    @Override
    public boolean moveTo(String _source, String _target) {

        Uri source = Uri.parse(_source);
        Uri target = Uri.parse(_target);

        // If either side has a fragment, the move happens inside the archive through the delegate.
        // The source becomes the archive URI plus its decoded fragment, and the target is passed
        // unchanged. A null archive URI throws and ends as false.
        if (source.getFragment() != null || target.getFragment() != null) {

            try {
                Pair<File, String> stripped = resolveStripped(_source);
                if (delegate != null) {
                    return delegate.moveTo(Uri.parse(stripped.second).buildUpon().fragment(source.getFragment()).build().toString(), _target);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }


        // Outside archives, both URIs must be document URIs.
        if (!DocumentsContract.isDocumentUri(context, source))
            return false;
        if (!DocumentsContract.isDocumentUri(context, target)) {
            Log.e("ZipDocIOI", "Moving files through different QSystem is not supported");
            return false;
        }

        // Document IDs are split as paths. For IDs primary:Docs/a.zip and primary:Docs/b.zip the
        // parents match, so the document is just renamed to b.zip.
        String sourceDocId = DocumentsContract.getDocumentId(source), targetDocId;
        targetDocId = DocumentsContract.getDocumentId(target);
        File targetFile = new File(targetDocId);
        String srcParent = new File(sourceDocId).getParent(), tarParent = targetFile.getParent();
        if (Objects.equals(srcParent, tarParent)) {
            String name = targetFile.getName();
            try {
                DocumentsContract.renameDocument(context.getContentResolver(), source, name);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {

            try {
                // Different parents fall back to copy then delete. A missing target is created or
                // found as application/octet-stream and opened in "rwt" mode, so existing bytes
                // are truncated. It is filled from the source, and only then is the source
                // deleted; a failed delete is logged and the move still succeeds.
                InputStream inputStream = context.getContentResolver().openInputStream(source);
                try {
                    if (!exists(_target))
                        target = DocumentFileUtils.findFileOfType(context, target, "application/octet-stream").getUri();
                    OutputStream outputStream = context.getContentResolver().openOutputStream(target, "rwt");
                    try {
                        StreamUtils.copyStream(inputStream, outputStream);
                    } finally {
                        outputStream.close();
                    }
                } finally {
                    inputStream.close();
                }
                if (cache != null)
                    cache.getFile(_source).renameTo(cache.getFile(_target));
                try {
                    delete(_source);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (cache != null)
            cache.getFile(_source).renameTo(cache.getFile(_target));

        // Both URIs are passed on, and notifyChanged keeps only those under Downloads or external
        // storage.
        notifyChanged(source, target);


        return true;
    }
}
