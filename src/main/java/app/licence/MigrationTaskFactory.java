/*
 * Builds the migration and export tasks and enqueues each on a task unit named "MigrationUnit",
 * returning the task so the caller can watch or control it. The arguments passed to enqueue follow
 * the order in which each task reads its context: the package job first, then the folder or mode,
 * or the destination and delete flag.
 */
package app.licence;

import app.task.TaskUnit;

import android.net.Uri;

import com.quasatro.core.io.QPackage;

import java.util.List;
import java.util.concurrent.Callable;

public  class MigrationTaskFactory extends TaskUnit
{
    public MigrationTaskFactory()
    {
        super("MigrationUnit");
    }


    public BatchTask createExportTask(Callable<List<QPackage>> job, String folder, BatchTask.BatchListener listener)
    {
        BatchTask task=new BatchTask();
        // The listener is attached before enqueueing, so it is registered before the task can run.
        task.attachListener(listener);
        enqueue(task,job,folder);
        return task;
    }

    /**
     * Enqueues a BroadcastTask, which reports each package's availability; index 0 of its context
     * is the package job.
     */
    public  BroadcastTask createDeleteTask(final Callable<List<QPackage>> packagesJob)
    {
        BroadcastTask task=new BroadcastTask();
        enqueue(task,packagesJob);
        return task;
    }

    public SaveTask createSaveTask(int mode,final Callable<List<QPackage>> packagesJob)
    {
        SaveTask task=new SaveTask();
        // The mode is read by SaveTask as an int at context index 1.
        enqueue(task,packagesJob,mode);
        return task;
    }

    public MigrateTask createMigrateTask(Uri destinationFolder, boolean deleteOldProject)
    {
        MigrateTask task=new MigrateTask();
        enqueue(task,destinationFolder,deleteOldProject);
        return task;
    }
}
