/*
 * Reads a quiz file in the background from a path or URI, opens its encryption protection with an
 * optional password and returns it after passing it to an optional result listener. Arguments are
 * read by position: path or URI, password and listener. A tree URI found by the data storage
 * usually replaces the parsed URI; under strict storage, a writable local .qcm file that lies
 * under the shared "Android" folder keeps the URI the caller gave.
 */
package app.licence;

import background.BackgroundTask;

import com.quasatro.core.interfaces.ResultListener;

import promise.BasePromise.TaskContext;

import android.net.Uri;
import android.os.Environment;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.File;

public class ReadTask extends BackgroundTask
{
    @Override
    protected QPackage perform(TaskContext taskContext)
    {
        String uriOrPath=taskContext.get(0);
        String password=taskContext.get(1);
        ResultListener listener=taskContext.get(2);
        Uri file=Uri.parse(uriOrPath);
        // A null tree means no mapping, and the parsed URI is used as it stands.
        Uri tree=QcmMaker.getDataStorage().findTreeUri(file);

        // Use the mapped uri, except for a writable local .qcm file that lies inside the shared "Android" folder
        if(tree!=null) {
            // Without strict storage, a found tree URI is always used.
            if(QcmMaker.getDataStorage().isStrict()) {
                String treePath=tree.getPath();
                if(treePath!=null&&treePath.endsWith(".qcm")) {
                    if(tree.getScheme()==null||"file".equals(tree.getScheme())) {
                        File fc = new File(treePath);
                        if(fc.canWrite()&&fc.getParentFile()!=null) {
                            // When the public "Android" folder cannot be resolved, the tree URI is
                            // used.
                            File androidDir=Environment.getExternalStoragePublicDirectory("Android");
                            if(androidDir==null||!fc.getAbsolutePath().startsWith(androidDir.getAbsolutePath()))
                                file=tree;
                        }
                        else file=tree;
                    }
                    else file=tree;
                }
            }
            else file=tree;
        }

        QcmFile qcmFile;

        try
        {

            // If reading the chosen URI throws, the raw string is tried instead; an exception from
            // that second attempt is passed on.
            qcmFile = Quasatro.read(file.toString());

        }catch (Exception e){

            qcmFile = Quasatro.read(uriOrPath);
        }

        // A null file skips both the password and the listener and is returned as null.
        if(qcmFile !=null) {
            if(password!=null)qcmFile.openEncryptionProtection(password);
            if(listener!=null) listener.onResult(qcmFile);
        }

        return qcmFile;
    }
}
