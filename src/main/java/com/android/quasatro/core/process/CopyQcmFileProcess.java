/*
 * Copies a QPackage to an output location on a background thread, by one of two routes. Packages
 * of type "qcm" are copied byte for byte through streams, then indexed and read back from the
 * destination. Other types, and qcm copies that fail with an IOException, go through the QcmMaker
 * reader's copy, and each route reports its own result.
 */
package com.android.quasatro.core.process;

import com.solrozo.qcm.engines.QcmMaker;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import istat.android.base.tools.ToolKits;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public class CopyQcmFileProcess extends AbsThreadProcess<QPackage,Exception> {


    @Override
    protected Thread onCreateThread(final ExecutionVariables executionVariables) {
        return new Thread(){

            @Override
            public void run() {
                final QPackage qp = executionVariables.getVariable(0);
                final String out = executionVariables.getStringVariable(1);
                try{
                    // The literal comes first, so a null type does not throw and falls through to
                    // the system copy.
                    if("qcm".equals(qp.getType())) {
                        proceedStreamCopy(qp,out);
                    }else{
                        proceedSystemCopy(qp,out,null);
                    }
                }catch (final IOException e){
                    proceedSystemCopy(qp,out,new Runnable() {
                        @Override
                        public void run() {
                            e.printStackTrace();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    notifyFailed(e);
                }
            }
        };
    }

    private void proceedSystemCopy(QPackage qp,String out,Runnable onFailure){
        try {
            notifySucceed(QcmMaker.reader().copy(qp, out));
        }catch (Exception e){
            notifyFailed(e);
            if(onFailure!=null)
                onFailure.run();
            e.printStackTrace();
        }
    }

    /**
     * The input stream is closed before the output stream, and the output is still closed if
     * closing the input throws. Indexing and the success report are reached only when the copy and
     * both closes succeed, and only the path part of the output URI is written to.
     */
    private void proceedStreamCopy(QPackage qp,String out) throws IOException{
        InputStream is = qp.getSystem().getIoInterface().openInputStream(QFileUtils.createURI(qp.getUriString()));
        URI u;
        OutputStream os = null;
        try {
            u = QFileUtils.createURI(out);
            os = new FileOutputStream(u.getPath());
            ToolKits.Stream.copyStream(is,os);
        } finally {
            try {
                is.close();
            } finally {
                if (os != null)
                    os.close();
            }
        }
        QcmMaker.reader().createIndex(u.getPath());
        notifySucceed(Quasatro.read(out));
    }

    public static interface Callback extends ProcessCallback<QPackage,Exception> {

    }
}
