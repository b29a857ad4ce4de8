/*
 * Gives read-only access to files in the app's Android assets, and to single entries inside zip
 * archives stored there, addressed by a URI whose fragment names the entry. getContentLength and
 * openInputStream parse the URI the same way: the path, stripped of a leading slash, is the asset
 * name, and a '#' in the URI switches to scanning that asset as a zip for an entry whose name
 * equals the URL-decoded fragment. Writer, delete, move and exists calls all throw
 * UnsupportedOperationException.
 */
package app.io;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads files and zip archive entries from the Android assets.
 */
public class AssetsIO implements IOInterface {
    public Context context;

    public AssetsIO(Context context) {
        this.context = context;
    }

    @Override
    public boolean isEditable(String id) {
        return false;
    }

    @Override
    public boolean isOperationSupported(String id, Operation operation) {
        return operation == Operation.READ;
    }

    @Override
    public int getSupportedOperationFlags(String id) {
        return 16;
    }

    @Override
    public boolean delete(String id) {
        throw new UnsupportedOperationException("Not supported operation");
    }

    @Override
    public boolean moveTo(String id, String newId) {
        throw new UnsupportedOperationException("Not supported operation");
    }

    @Override
    public boolean exists(String id) {
        throw new UnsupportedOperationException("Not supported operation");
    }

    @Override
    public long getContentLength(URI uri) throws IOException {

        // Splitting on '#' only decides whether a fragment is present; more than one piece means
        // the URI addresses an entry inside a zip asset.
        String[] split = uri.toString().split("#");

        String loc = uri.getPath();
        // AssetManager names are relative, so a path such as "/data/pack.zip" must become
        // "data/pack.zip" before it is opened.
        if(loc.startsWith("/"))
            loc = loc.replaceFirst("/","");

        if(split.length <= 1){

            AssetFileDescriptor fd = context.getAssets().openFd(loc);
            try {
                return fd.getLength();
            } finally {
                // Closing in finally releases the descriptor even when getLength throws.
                fd.close();
            }

        }else {

            //get the entry path inside the zip
            String entryPath = URLDecoder.decode(uri.getFragment());
            Uri zipResUri = Uri.parse(split[0]);


            //open the input stream
            InputStream is = context.getAssets().open(loc);
            ZipInputStream zis = new ZipInputStream(is);
            try {
                // Entries are read in order and the first whose name matches exactly wins;
                // ZipEntry.getSize() itself gives -1 when the size is not known from the entry
                // header.
                ZipEntry entry = zis.getNextEntry();

                while (entry != null) {
                    if (entry.getName().equals(entryPath))
                        return entry.getSize();
                    entry = zis.getNextEntry();
                }

                // No matching entry gives -1 rather than an exception.
                return -1;
            } finally {
                zis.close();
            }
        }
    }

    @Override
    public long getLastModifiedAt(URI uri) {
        // No modification time is tracked for assets, so 0 is returned for every URI.
        return 0;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage pkg) {
        throw new UnsupportedOperationException("Not supported operation");
    }

    @Override
    public InputStream openInputStream(URI uri) {
        try{
            String[] split = uri.toString().split("#");

            String loc = uri.getPath();
            if(loc.startsWith("/"))
                loc = loc.replaceFirst("/","");

            if(split.length <= 1){

                return context.getAssets().open(loc);

            }else {

                //get the entry path inside the zip
                String entryPath = URLDecoder.decode(uri.getFragment());


                //open the input stream
                InputStream is = context.getAssets().open(loc);
                ZipInputStream zis = new ZipInputStream(is);
                ZipEntry entry = zis.getNextEntry();

                while (entry != null) {
                    if (entry.getName().equals(entryPath))
                        return zis;
                    entry = zis.getNextEntry();
                }

                // With no match the stream is closed here and null is returned instead of
                // throwing.
                zis.close();
                return null;
            }

        }catch(Throwable e){
            // openInputStream declares no checked exceptions, so IOException from AssetManager and
            // any other failure are passed through unwrapped via rethrow.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable T is erased, so the original throwable is thrown as-is;
        // the RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
