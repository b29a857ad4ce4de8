/*
 * Gives read-only access to Android raw resources and to entries inside zip archives stored as raw
 * resources. resolveId first turns the URI into a resource id, either a number or a raw resource
 * name; getContentLength and openInputStream then open the whole resource or, when the URI has a
 * '#', scan it as a zip for the entry matching the URL-decoded fragment. Writer, delete, move and
 * exists calls all throw UnsupportedOperationException.
 */
package app.io;

import app.util.CommonUtils;

import android.content.Context;
import android.net.Uri;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.util2.StringUtils2;

/**
 * Reads raw resources and zip archive entries inside raw resources.
 */

public class RawResourceIO implements IOInterface {
    public Context context;

    public RawResourceIO(Context context) {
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

        // The split only decides whether a fragment is present, which selects the zip-entry path.
        String[] split = uri.toString().split("#");

        Integer resId = resolveId(uri.toString());
        // A URI that names no resolvable resource fails with FileNotFoundException before anything
        // is opened.
        if(resId == null)
            throw new FileNotFoundException("No raw resource found with id=" + resId);

        if(split.length <= 1){

            InputStream in = context.getResources().openRawResource(resId);
            try {
                // The whole-resource length comes from available(), the count the stream reports
                // readable without blocking, not a stored size.
                return in.available();
            } finally {
                in.close();
            }

        }else {

            //get the entry path inside the zip
            String entryPath = URLDecoder.decode(uri.getFragment());
            Uri zipResUri = Uri.parse(split[0]);


            //open the input stream
            InputStream is = context.getResources().openRawResource(resId);
            ZipInputStream zis = new ZipInputStream(is);
            try {
                ZipEntry entry = zis.getNextEntry();

                while (entry != null) {
                    // First exact name match wins; getSize() gives -1 when the entry header
                    // carries no size.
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

    /**
     * Resolves the raw resource id from a resource name or id.
     * @return the raw resource id, or null if none can be resolved.
     */
    private Integer resolveId(String id){

        Uri uri = Uri.parse(id);
        String authority = uri.getAuthority();
        Integer resId = null;
        // Without an authority, for example "/intro" or "/2131689472", the path minus its first
        // slash is tried as a number and then as a name.
        if(authority == null){

            String loc = uri.getPath().replaceFirst("/","");
            resId = StringUtils2.stringToInt(loc);
            // A 0 from stringToInt is treated as no numeric id, so "/intro" is looked up as the
            // name "R.raw.intro".
            if (resId == 0) {
                //No resource ID was found use id attribute as a raw resource name
                resId = CommonUtils.getResourceId(context,"R.raw." + loc);
                // getResourceId signals not found with -1, which becomes null so callers see one
                // failure value.
                if(resId == -1)
                    resId = null;
            }
        }else{
            // With an authority, "string" treats the last path segment as a raw resource name and
            // "integer" parses it as the id; any other authority leaves the result null.
            String lastSeg = uri.getLastPathSegment();
           if(authority.equals("string")) {

               resId = CommonUtils.getResourceId(context, "R.raw." + lastSeg);

           }else if(authority.equals("integer")) {

               resId = StringUtils2.stringToInt(lastSeg);

           }
        }

        return resId;

    }

    @Override
    public long getLastModifiedAt(URI uri) {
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
            Integer resId = resolveId(uri.toString());
            if(resId == null)
            throw new FileNotFoundException("No raw resource found with id=" + resId);

            if(split.length <= 1){

                // The caller owns the returned stream and must close it.
                return context.getResources().openRawResource(resId);

            }else {

                //get the entry path inside the zip
                String entryPath = URLDecoder.decode(uri.getFragment());


                //open the input stream
                InputStream is = context.getResources().openRawResource(resId);
                ZipInputStream zis = new ZipInputStream(is);
                ZipEntry entry = zis.getNextEntry();

                while (entry != null) {
                    if (entry.getName().equals(entryPath))
                        return zis;
                    entry = zis.getNextEntry();
                }

                // With no match the stream is closed here and null is returned.
                zis.close();
                return null;
            }

        }catch(Throwable e){
            // Checked exceptions, including the FileNotFoundException above, pass through
            // unwrapped via rethrow.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast throws the original throwable as-is; the return type only allows "throw
        // rethrow(e)" at call sites.
        throw (T) thrown;
    }

}
