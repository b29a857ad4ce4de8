/*
 * Opens a quiz file for editing in the background and hands the opened file to an edit listener
 * before returning it. Arguments are read by position: path or URI, title, password and an
 * optional author that falls back to the app's author. A matching tree URI from the data storage
 * replaces the parsed URI when one is found.
 */
package app.licence;

import background.BackgroundTask;

import android.net.Uri;

import app.core.QuasatroApp;

import app.editor.EditListener;

import app.util2.StringUtils;

import promise.BasePromise.TaskContext;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

public class EditTask extends BackgroundTask
{

    EditListener listener;

    public EditTask(EditListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected QPackage perform(TaskContext taskContext) throws QException
    {
        String uriOrPath=taskContext.getString(0);

        final String title=taskContext.getString(1);
        final String password=taskContext.getString(2);
        final Author author;
        int argCount= taskContext.size();
        if(argCount>=4) author = taskContext.get(3);
        else author=null;

        final Author targetAuthor=author!=null?author:QuasatroApp.getAuthor();

        Uri file=Uri.parse(uriOrPath);

        Uri tree;

        // A tree URI found by the data storage takes the place of the parsed one.
        if((tree=QcmMaker.getDataStorage().findTreeUri(file))!=null) {
            file = tree;
        }

        QcmFile qcmFile;

        try
        {
            qcmFile = Quasatro.edit(file.toString(),targetAuthor,title);

        }catch (Exception e){

            qcmFile = Quasatro.edit(uriOrPath, targetAuthor, title);

        }

        // The password is only applied to a file whose encryption protection is open, and an empty
        // password is ignored.
        if(qcmFile.isEncryptionProtectionOpened()&&!StringUtils.isEmpty(password))
            qcmFile.openEncryptionProtection(password);

        // The listener sees the file before the task result is delivered.
        if(listener!=null) listener.onOpened(qcmFile);

        return qcmFile;
    }
}
