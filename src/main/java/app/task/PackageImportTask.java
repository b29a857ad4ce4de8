/*
 * Places a package at a destination on the task's own thread, taking the QPackage from argument 0,
 * the destination string from argument 1 and an optional delete flag from argument 2. Packages of
 * type "qcm" have their bytes streamed to a content uri or file path, and the user engine then
 * imports them and reads them back. Other types go through the engine's copyPackage. The task
 * resolves with the resulting QPackage or rejects with the error, and setCallback forwards these
 * outcomes to an ImportCallback.
 */
package app.task;

import app.core.QPackageManager;

import app.core.QuasatroApp;

import app.util.DocumentFileUtils;
import app.util.FileUtils2;

import android.content.Context;
import android.net.Uri;

import async.ResultCallback;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util2.StreamUtils;

public class PackageImportTask extends ThreadTask {

    public interface ImportCallback extends ResultCallback{

    }

    /**
     * The callback hears of the package imported, of the error that stopped it, and of the end.
     */
    public void setCallback(final ImportCallback callback) {
        addSuccessCallback(result -> callback.onSuccess(result));
        addErrorCallback(error -> callback.onError((Throwable) error));
        addDoneCallback(task -> callback.onFinish());
    }

    private void copyAndLoad(QPackage qp, String destination)throws IOException {

        QPackageManager engine = QuasatroApp.getUserEngine();
        Context context = engine.getContext();
        // The whole package is copied, so it is opened as a file or a content uri, not as an entry.
        InputStream source = context.getContentResolver().openInputStream(Uri.parse(qp.getUriString()));

        Uri destUri = Uri.parse(destination);
        String target = destination;
        OutputStream sink=null;
        try {

        // When a Downloads or external content uri does not exist yet, it is swapped for the uri
        // of a file of type application/octet-stream found through DocumentFileUtils.
        if(destination.startsWith("content://")){

            if(FileUtils2.isDownloadsOrExternalUri(destUri) && !DocumentFileUtils.exists(context, destUri)){
                 destUri=DocumentFileUtils.findFileOfType(context, destUri, "application/octet-stream").getUri();
            }

            sink = context.getContentResolver().openOutputStream(destUri);
            target = destUri.toString();
        }
        if(sink==null) {
            target = destUri.getPath();
            sink = new FileOutputStream(target);
        }

        StreamUtils.copyStream(source, sink);

        } finally {
        // The nested finally still closes the sink when closing the source throws.
        try {
            source.close();
        } finally {
            if(sink!=null)
                sink.close();
        }
        }

        // target is the uri string for content destinations and a plain path otherwise, and the
        // same string goes to both importPackage and Quasatro.read.
        engine.importPackage(target);
        resolve(Quasatro.read(target));
    }

    private void loadPackage(QPackage qp, String destination, final Runnable fallback){

        // On any exception this rejects the task first, then runs the fallback, then prints the
        // trace.
        try {
            QPackage saved=QuasatroApp.getUserEngine().copyPackage(qp, destination);
            resolve(saved);
        } catch (Exception e) {
            reject(e);
            if(fallback!=null)
                fallback.run();
            e.printStackTrace();
        }

    }


    @Override
    protected Thread createThread(final TaskContext TaskContext) {
        return new Thread() {
            @Override
            public void run() {

                QPackage qp = (QPackage) TaskContext.get(0);
                final String destination=TaskContext.getString(1);
                // Without argument 2, delete is false and the source is kept.
                boolean delete=TaskContext.hasArg(2) && TaskContext.getBoolean(2);

                try {


                    // A one-element array lets the fallback lambda record the failure, because a
                    // lambda may only capture effectively final locals.
                    final boolean[] failed = {false};
                    if("qcm".equals(qp.getType()))
                        copyAndLoad(qp, destination);

                    else
                        loadPackage(qp, destination, () -> failed[0] = true);

                    // The source package is deleted only when asked and the copy succeeded, and a
                    // failed delete is printed without changing the task's result.
                    if(!delete || failed[0])
                        return;

                    try{

                        qp.delete();
                    }catch(Exception e){
                        e.printStackTrace();
                    }



                } catch (final IOException e) {
                    // copying failed: load the package through the engine instead
                    loadPackage(qp, destination, new Runnable() {
                        @Override
                        public void run() {
                            // On this path the fallback only prints the original IOException, and
                            // the source package is never deleted.
                            e.printStackTrace();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure, including an unchecked one from copyAndLoad, rejects the
                    // task without a fallback load.
                    reject(e);
                }



            }
        };
    }

}
