/*
 * Deletes every package in a list obtained from a Callable at context index 0 and resolves with
 * the number of packages whose delete returned true.
 */
package app.licence;

import app.task.WorkerTask;

import async.ResultCallback;

import promise.BasePromise.TaskContext;

import com.quasatro.core.io.QPackage;

import java.util.List;
import java.util.concurrent.Callable;

public class DeleteTask extends WorkerTask
{
    @Override
    protected void execute(TaskContext taskContext) throws Exception
    {
        final Callable<List<QPackage>>packagesJob=taskContext.get(0);
        final List<QPackage> packages=packagesJob.call();
        int deleted=0;
        for(QPackage qPackage:packages)
            if(qPackage.delete())
                deleted++;

        // A count of 0 means either an empty list or that no delete succeeded.
        resolve(deleted);
    }


    static public interface DeleteListener extends ResultCallback
    {

    }
}
