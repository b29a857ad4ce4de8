/*
 * Entry point that starts each kind of package process under the tag "qpunit". Each method creates
 * a new process, attaches the callback only if it is not null, and passes its arguments to execute
 * in the positional order that the process reads back by index. For example, copy passes the file
 * as variable 0 and out as variable 1, and importToEditor adds the password at 2 and the purpose
 * flags at 3. The returned process lets the caller query its state or read results later.
 */
package com.android.quasatro.core.process;

import android.content.Context;
import android.net.Uri;

import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.istat.freedev.processor.utils.ProcessUnit;
import com.quasatro.core.io.QPackage;

public class QPUnit extends ProcessUnit {

    static final String TAG = "qpunit";
    Context app;
    public QPUnit(Context app) {
        super(TAG);
        this.app = app;
    }

    /**
     * Passes no variables, since this process ignores them.
     */
    public ScanQcmFileProcess scanQcmFile(        ScanQcmFileProcess.Callback callback          ){
        ScanQcmFileProcess  p = new ScanQcmFileProcess();
        if(callback!=null){
            p.addCallback(callback);
        }
        execute(p);
        return p;
    }

    public InstallProcess  install(QPackage file){
        return install(file,null);
    }

    public InstallProcess install(QPackage file,ProcessCallback<String,Exception> callback){
        InstallProcess process = new InstallProcess();
        if(callback!=null){
            process.addCallback(callback);
        }
        execute(process,file);
        return process;
    }

    public BuildProcess build(QPackage file){
        return build(file,null);
    }

    public BuildProcess  build(QPackage file, ProcessCallback<QPackage,Exception> callback){
        BuildProcess process = new BuildProcess();
        if(callback!=null){
            process.addCallback(callback);
        }
        execute(process,file);
        return process;
    }

    public CopyQcmFileProcess  copy(QPackage file,String out){
        return copy(file,out,null);
    }

    public CopyQcmFileProcess  copy(QPackage file,String out,CopyQcmFileProcess.Callback callback){
        CopyQcmFileProcess process = new CopyQcmFileProcess();
        if(callback!=null){
            process.addCallback(callback);
        }
        execute(process, file,out);
        return process;
    }

    /**
     * Uses no password and purpose NONE, so the package is imported unchanged.
     */
    public ProjectImportProcess  importToEditor(QPackage file, String out){
        return importToEditor(file,out,null,ProjectImportProcess.VAR_PASSWORD_PURPOSE_NONE,null);
    }

    public ProjectImportProcess  importToEditor(QPackage file, String out,String password,int password_purpose){
        return importToEditor(file,out,password,password_purpose,null);
    }


    public ProjectImportProcess importToEditor(QPackage file, String out, String password,int password_purpose, ProjectImportProcess.Callback callback){
        ProjectImportProcess process = new ProjectImportProcess();
        if(callback!=null){
            process.addCallback(callback);
        }

        execute(process, file,out,password,password_purpose);
        return process;
    }


    public QxtParseProcess parseQcms(String text, QxtParseProcess.Callback callback){
        QxtParseProcess process = new QxtParseProcess();
        if(callback!=null){
            process.addCallback(callback);
        }
        execute(process,text);
        return process;
    }

    public QxtParseProcess  parseQcms(Uri uri){
        return parseQcms(uri,null);
    }

    public QxtParseProcess parseQcms(Uri uri,QxtParseProcess.Callback callback)   {
        // A null Uri is passed on as a null string.
        return parseQcms(uri!=null?uri.toString():null,callback);
    }
}
