/*
 * Reads the package at the path given in variable 0 on a worker thread and returns the loaded
 * package as the process result.
 */
package com.solrozo.qcm.process;

import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.istat.freedev.processor.tools.ThreadRunnableProcess;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;

public class QpackageReadProcess extends ThreadRunnableProcess<QPackage, Exception> {
    @Override
    protected QPackage run(ExecutionVariables v) throws Exception {
        String path = v.getStringVariable(0);
        return Quasatro.read(path);
    }

    public interface Callback extends ProcessCallback<QPackage, Exception> {

    }
}
