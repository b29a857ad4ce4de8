/*
 * Runs an Android service that keeps running only for the sync_result action and stops itself on
 * any other or missing action. A static reference to the first created instance lets start report
 * whether the service already existed before it sends the new intent.
 */
package com.android.quasatro.survey.core.engines;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class PushWorker extends Service {

    public static final String ACTION_COMMAND_SYNC_RESULT = "sync_result";

    /**
     * Set by the first onCreate and read by start to tell whether the service was already created.
     */
    static PushWorker instance;

    public PushWorker() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(instance == null){
            instance = this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent != null ? intent.getAction() : null;

        // a restart without intent or a missing action is treated like an unknown action
        if (action == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Any action other than sync_result falls through to default and calls stopSelf.
        switch (action){
            case ACTION_COMMAND_SYNC_RESULT:{
                // keeps the service running
            } break;

            default:stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The running flag is read before startService, so a first launch returns false.
     */
    public static final boolean start(Context context,String intent){
        boolean running = instance != null;
        Intent service = new Intent(context, PushWorker.class);
        service.setAction(intent);
        context.startService(service);
        return running;
    }

}
