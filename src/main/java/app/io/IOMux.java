/*
 * Routes IO calls to packages mounted under root URIs, with one named instance per key kept in a
 * static registry. Each call drops the fragment from the given id, looks the rest up as a mount
 * root, then rebuilds the id from the mounted package's own URI plus the original fragment and
 * forwards to that package's system or its IO interface. Roots must be mounted before lookups
 * succeed, and keys are compared as exact strings. Unmounted roots give 0, false, -1 or null
 * rather than an error.
 */
package app.io;

import android.net.Uri;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QFile;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

public final class IOMux implements IOInterface {
    /**
     * Shared by all callers of getInstance; an instance is created on first request for its key
     * and stays registered.
     */
    static final HashMap registry = new HashMap();
    /**
     * Maps a root URI string, without fragment, to the QPackage mounted there.
     */
    HashMap packages = new HashMap();

    String key;

    private IOMux(String key){
        this.key = key;
    }

    public static IOMux getInstance(String key){
        // A null key maps to "DEFAULT", so getInstance(null) and getInstance("DEFAULT") return the
        // same instance.
        if(key == null)
            key = "DEFAULT";
        IOMux mux = (IOMux) registry.get(key);
        if(mux == null){
            mux = new IOMux(key);
            registry.put(key, mux);
        }
        return mux;
    }

    public void mount(String root, QPackage pkg){
        // Mounting a root that is already present replaces its package.
        packages.put(root, pkg);
    }
    public boolean unmount(String root){
        return packages.remove(root) != null;
    }
    public void clear(){
        packages.clear();
    }

    @Override
    public boolean isEditable(String id) {
        return false;
    }

    @Override
    public boolean isOperationSupported(String id, Operation operation) {
        // Returns false for every id, mounted or not.
        return false;
    }

    @Override
    public int getSupportedOperationFlags(String id) {
        Uri uri = Uri.parse(id);
        Uri base = uri.buildUpon().fragment(null).build();
        QFile pkg = (QPackage) packages.get(base.toString());
        // An unmounted root reports no supported operations.
        if(pkg == null)
            return 0;
        Uri resolvedUri = Uri.parse(pkg.getUriString()).buildUpon().fragment(uri.getFragment()).build();
        return pkg.getSystem().getIoInterface().getSupportedOperationFlags(resolvedUri.toString());
    }

    @Override
    public boolean delete(String id) {
        Uri uri = Uri.parse(id);
        Uri base = uri.buildUpon().fragment(null).build();
        QFile pkg = (QPackage) packages.get(base.toString());

        if(pkg != null){
            Uri resolvedUri = Uri.parse(pkg.getUriString()).buildUpon().fragment(uri.getFragment()).build();
            return pkg.getSystem().getIoInterface().delete(resolvedUri.toString());
        }
        return false;
    }

    @Override
    public boolean moveTo(String id, String newId) {
        Uri uri = Uri.parse(id);
        Uri base = uri.buildUpon().fragment(null).build();
        QFile pkg = (QPackage) packages.get(base.toString());

        if(pkg != null){
            Uri resolvedUri = Uri.parse(pkg.getUriString()).buildUpon().fragment(uri.getFragment()).build();
            // Only the source id is resolved through the mount; newId is forwarded unchanged.
            return pkg.getSystem().getIoInterface().moveTo(resolvedUri.toString(), newId);
        }
        return false;
    }

    @Override
    public boolean exists(String id) {
        Uri uri = Uri.parse(id);
        Uri base = uri.buildUpon().fragment(null).build();
        QFile pkg = (QPackage) packages.get(base.toString());

        if(pkg != null){
            Uri resolvedUri = Uri.parse(pkg.getUriString()).buildUpon().fragment(uri.getFragment()).build();
            return pkg.getSystem().getIoInterface().exists(resolvedUri.toString());
        }
        return false;
    }


    @Override
    public long getContentLength(URI uri) {
        Uri parsedUri = Uri.parse(uri.toString());
        Uri base = parsedUri.buildUpon().fragment(null).build();
        QFile pkg = (QPackage) packages.get(base.toString());

        if(pkg != null){
            Uri resolvedUri = Uri.parse(pkg.getUriString()).buildUpon().fragment(parsedUri.getFragment()).build();
            // Length and modification time go through the package's system, while the other calls
            // go through its IO interface.
            return pkg.getSystem().getContentLength(resolvedUri.toString());
        }
        return -1;
    }

    @Override
    public long getLastModifiedAt(URI uri) {
        Uri parsedUri = Uri.parse(uri.toString());
        Uri base = parsedUri.buildUpon().fragment(null).build();
        QFile pkg = (QPackage) packages.get(base.toString());

        if(pkg != null){
            Uri resolvedUri = Uri.parse(pkg.getUriString()).buildUpon().fragment(parsedUri.getFragment()).build();
            return pkg.getSystem().getLastModifiedAt((resolvedUri.toString()));
        }
        return -1;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage pkg) throws QException {

        Uri parsedUri = Uri.parse(pkg.getUriString());
        Uri base = parsedUri.buildUpon().fragment(null).build();
        // The mounted root package, not the package passed in, is handed to the underlying writer,
        // so writes target whatever is mounted at that root.
        QPackage rootPkg = (QPackage) packages.get(base.toString());
        if(rootPkg != null)
        return rootPkg.getSystem().getIoInterface().getWriter(rootPkg);
        return null;
    }

    @Override
    public InputStream openInputStream(URI uri) {

        Uri parsedUri = Uri.parse(uri.toString());
        Uri base = parsedUri.buildUpon().fragment(null).build();
        QFile pkg = (QPackage) packages.get(base.toString());

        if(pkg != null){
            Uri resolvedUri = Uri.parse(pkg.getUriString()).buildUpon().fragment(parsedUri.getFragment()).build();
            // The resolved string is turned back into a java.net.URI because the target interface
            // takes a URI here.
            return pkg.getSystem().getIoInterface().openInputStream(QFileUtils.createURI(resolvedUri.toString()));
        }
        return null;
    }

}
