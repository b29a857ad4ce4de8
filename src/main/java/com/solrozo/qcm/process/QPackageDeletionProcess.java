/*
 * Deletes each package of a list taken from a Callable in variable 0 on a background process, then
 * delivers the number of packages whose delete call returned true through notifySucceed. An
 * exception from delete leaves run before the count is delivered.
 */
package com.solrozo.qcm.process;

import com.android.quasatro.core.process.AdvancedThreadProcess;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.core.io.QPackage;

import java.util.List;
import java.util.concurrent.Callable;

public class QPackageDeletionProcess extends AdvancedThreadProcess<Integer, Exception> {

    @Override
    protected void run(ExecutionVariables v) throws Exception {
        Callable<List<QPackage>> callable = v.getVariable(0);
        List<QPackage> packages = callable.call();
        // A package whose delete returns false is skipped without error, so the count can be lower
        // than the list size.
        int deleteCount = 0;
        for (QPackage p : packages) {
            if (p.delete()) {
                deleteCount += 1;
            }
        }

        notifySucceed(deleteCount);
    }

    public interface Callback extends ProcessCallback<Integer, Exception> {

    }
}
