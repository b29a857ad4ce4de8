/*
 * Runs checkPackage off the calling thread, syncing a QcmFile first. It then posts one notifier to
 * the handler, so the listener hears success or the error there, followed by onCompleted(false).
 */
package app.util;

import android.os.Handler;

import app.callbacks.LoadListener;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

class ValidationThread extends Thread {
    final QPackage qp;
    final LoadListener listener;
    final Handler handler;

    ValidationThread(QPackage qp, LoadListener listener, Handler handler) {
        super();
        this.qp = qp;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        Runnable task;

        try {
            if (qp instanceof QcmFile) ((QcmFile) qp).sync();
            QcmValidator.checkPackage(qp);
            task = new SuccessNotifier(this);
        } catch (Exception e) {
            e.printStackTrace();
            task = new Runnable() {
                @Override
                public void run() {
                    listener.onError(e);
                    listener.onCompleted(false);
                }
            };
        }

        // Posting, instead of calling the listener directly, makes every callback run on the
        // handler's thread.
        handler.post(task);
    }
}
