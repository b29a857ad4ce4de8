/*
 * Declares a process typed to return a list of packages, plus a Callback fixing those types; its
 * onExecute does nothing with its variables.
 */
package com.android.quasatro.core.process;

import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.core.io.QPackage;

import java.util.List;

public class ScanQcmFileProcess extends AbsProcess<List<QPackage>,Exception> {

    @Override
    protected void onExecute(ExecutionVariables executionVariables){
    }

    public static interface Callback extends ProcessCallback<List<QPackage>,Exception> {

    }
}
