/*
 * Runs the default component initializer as WorkManager work and bridges its Promise to the
 * ListenableFuture that WorkManager waits on. Success completes the future with Result.success()
 * regardless of the BatchResult, and a failure sets the error as the future's exception.
 */
package com.solrozo.qcm.workers;

import promise.Promise;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.events2.BatchResult;
import com.solrozo.qcm.engines.QcmMaker;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public class EngineSynchronizationWorker extends ListenableWorker {

    public EngineSynchronizationWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public ListenableFuture<Result> startWork() {

        SettableFuture<Result> future = SettableFuture.create();
        syncSubscription = QcmMaker.getInstance2().getComponentInitializerDefault().then(r->{

            completeSuccess(future, (BatchResult) r);

        }).catchError(error->{

            future.setException((Throwable) error);

        });

        return future;
    }

    private static void completeSuccess(SettableFuture<Result> future, BatchResult result) {
        future.set(ListenableWorker.Result.success());
    }

    /**
     * Kept so that onStopped can cancel initialization that is still running when WorkManager
     * stops the work.
     */
    private Promise syncSubscription;
    @Override
    public void onStopped() {

        if(syncSubscription!=null && syncSubscription.isRunning())
            syncSubscription.cancel();

    }

}
