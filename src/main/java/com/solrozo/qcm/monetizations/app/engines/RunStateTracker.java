/*
 * Module that watches QRunner state changes to pause a test run after a reset when the
 * monetization dispatch asks for it. onResetRunner dispatches a test_reset event with the current
 * FragmentActivity and keeps the boolean it returns. The next onStartRunning pauses the runner if
 * that flag is set and then clears it. Every other listener callback does nothing and returns
 * false.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;

public class RunStateTracker extends MonetizationManager.AdModule implements QRunner.StateListener{


    /**
     * Carries the result of the last reset dispatch to the next start; it is cleared on each
     * start, so at most one run is paused per reset.
     */
    boolean pendingPause =false;

    @Override
    public void attach(MonetizationManager monetizationManager, Application application) {
        // No runner events reach this module before attach registers it here.
        QRunner.getInstance().registerStateListener(this);
    }

    @Override
    public boolean onRunnerPrepare(String packageName) {
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult prepareResult) {
        return false;
    }

    @Override
    public boolean onStartRunning(QPackage pack, Test test) {
        if(pendingPause) {
            QRunner.getInstance().pause();
        }
        pendingPause = false;
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage pack, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage pack, Test test) {
        return false;
    }

    @Override
    public boolean onFinishRunning(QPackage pack, Test test) {
        return false;
    }

    @Override
    public boolean onResetRunner(QPackage pack, Test test) {
        // If no FragmentActivity is found, the null passes through the cast unchanged to dispatch.
        pendingPause = dispatch((FragmentActivity) QcmMaker.getInstance().getActivityOfType(FragmentActivity.class), "test_reset", pack, test);
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage pack, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage pack, Test test) {
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage pack, Test test, Exercise exercise, int i) {
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage pack, Test test) {
        return false;
    }
}
