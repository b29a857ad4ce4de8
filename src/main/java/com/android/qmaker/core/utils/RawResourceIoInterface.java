/*
 * Read-only IOInterface over Android raw resources, where the URI text is parsed as a raw resource
 * id. A URI with no "#" opens that resource whole. With a fragment, the resource is read as a ZIP
 * archive and scanned entry by entry for a name equal to the decoded fragment. Write operations
 * throw or report that nothing is writable.
 */
package com.android.qmaker.core.utils;

import android.content.Context;
import android.net.Uri;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import istat.android.base.tools.ToolKits.Word;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RawResourceIoInterface implements IOInterface {

    public Context context;

    public RawResourceIoInterface(Context context) {
        this.context = context;
    }

    @Override
    public boolean delete(String uri) {
        // Raw resources are read-only, so delete, exists and moveTo all throw.
        throw new RuntimeException("Not supported operation");
    }

    @Override
    public boolean exists(String uri) {
        throw new RuntimeException("Not supported operation");
    }

    @Override
    public InputStream openInputStream(URI uri) {
        try {
            return openResourceStream(uri);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    InputStream openResourceStream(URI uri) throws IOException {
        // Splitting on "#" separates plain resources from archive entries; only the part before
        // the first "#" is parsed as the id.
        String[] splits = uri.toString().split("#");


        if (splits.length <= 1)
            return context.getResources().openRawResource(Word.parseInt(uri.toString()));
        else {

            String fragment = URLDecoder.decode(uri.getFragment());
            Uri packageUri = Uri.parse(splits[0]);

            // When an entry matches, the ZipInputStream is returned open and positioned at that
            // entry, so reads yield only its bytes and the caller must close it.
            InputStream is = context.getResources().openRawResource(Word.parseInt(packageUri.toString()));
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry entry = zis.getNextEntry();

            while (entry != null) {
                if (entry.getName().equals(fragment)) {
                    return zis;
                }
                entry = zis.getNextEntry();
            }
            // No entry matched, so the archive is closed and null is returned instead of throwing.
            zis.close();
            return null;
        }
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        String[] splits = uri.toString().split("#");


        if (splits.length <= 1)
            try (InputStream in = context.getResources().openRawResource(Word.parseInt(uri.toString()))) {
                // available() is used as the resource length, although by the InputStream contract
                // it is only an estimate.
                return in.available();
            }
        else {

            String fragment = URLDecoder.decode(uri.getFragment());
            Uri packageUri = Uri.parse(splits[0]);

            InputStream is = context.getResources().openRawResource(Word.parseInt(packageUri.toString()));
            ZipInputStream zis = new ZipInputStream(is);
            try {
            ZipEntry entry = zis.getNextEntry();

            while (entry != null) {
                if (entry.getName().equals(fragment)) {
                    // getSize() is -1 when the ZIP local header does not record the size, so a
                    // found entry can give the same -1 as a missing one.
                    return entry.getSize();
                }
                entry = zis.getNextEntry();
            }
            return -1;
            } finally {
                zis.close();
            }
        }
    }


    @Override
    public boolean moveTo(String oldName, String newName) {
        throw new RuntimeException("Not supported operation");
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qpackage) {
        // No writer is offered because raw resources cannot be written.
        return null;
    }

    @Override
    public long getLastModifiedAt(URI uri) {
        // Resources carry no modification time, so 0 is returned.
        return 0;
    }

    @Override
    public int getSupportedOperationFlags(String uri) {
        // Only FLAG_READ is reported, matching isOperationSupported and isEditable.
        return FLAG_READ;
    }

    @Override
    public boolean isEditable(String uri) {
        return false;
    }

    @Override
    public boolean isOperationSupported(String uri, Operation operation) {
        return operation == Operation.READ;
    }
}
