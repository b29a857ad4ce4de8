/*
 * Opens the package at the path given in variable 0 for editing, with the current author from
 * QcmMaker, on a worker thread and returns it as the process result.
 */
package com.solrozo.qcm.process;

import com.solrozo.qcm.engines.QcmMaker;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.istat.freedev.processor.tools.ThreadRunnableProcess;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;

public class QpackageEditProcess extends ThreadRunnableProcess<QPackage, Exception> {

    @Override
    protected QPackage run(ExecutionVariables v) throws Exception {
        String path = v.getStringVariable(0);
        return Quasatro.edit(path, QcmMaker.getCurrentAuthor());
    }

    public interface Callback extends ProcessCallback<QPackage, Exception> {

    }
}
