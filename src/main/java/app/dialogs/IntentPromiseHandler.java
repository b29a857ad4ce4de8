/*
 * Promise callback for the editor session. When the promise resolves, it posts a
 * FinishActivityRunnable to the main thread so the host finishes after 1000 ms.
 */
package app.dialogs;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import promise.Promise;

import com.solrozo.qcm.engines.QcmMaker;

class IntentPromiseHandler implements Promise.PromiseCallback {
    final EditCopyTask owner;
    final FragmentActivity host;

    IntentPromiseHandler(EditCopyTask owner, FragmentActivity host) {
        this.owner = owner;
        this.host = host;
    }

    /**
     * The intent's contents are not read; its arrival alone schedules the finish.
     */
    public void handleIntent(Intent intent) {
        QcmMaker.postOnMainThreadDelayed(new FinishActivityRunnable(this), 1000);
    }

    @Override
    public void onPromise(Object result) {
        handleIntent((Intent) result);
    }
}
