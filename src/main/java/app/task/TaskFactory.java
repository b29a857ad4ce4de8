/*
 * Task manager named "qpunit" that builds import, open and parse tasks. Each factory method
 * creates a task, optionally attaches a callback, and submits it with arguments in the exact
 * positions the task reads them. It then returns the task so the caller can follow its promise.
 * Import tasks also refresh the resolved package in the user engine.
 */
package app.task;

import callbacks.SoundChangeListener;

import app.core.QuasatroApp;

import app.util.QcmValidator;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QxtParser;

import tasks.TaskManager;

import promise.BasePromise.PromiseCallback;

public class TaskFactory extends TaskManager {

    QuasatroApp host;

    public TaskFactory(QuasatroApp host) {
        super("qpunit");

        this.host = host;
    }




    /**
     * Submits an import with no callback. Delete=true removes the source package after a
     * successful import.
     */
    public PackageImportTask newImportTask(QPackage qp, String destination, boolean delete){
        return newImportTaskWithCallback(qp, destination, delete, null);
    }

    public PackageImportTask newImportTaskWithCallback(QPackage qp, String destination, boolean delete, PackageImportTask.ImportCallback callback){
        PackageImportTask task = new PackageImportTask();

        // The callback is attached before submit, so it is in place before the worker thread can
        // settle the task.
        if(callback!=null)
            task.setCallback(callback);

        // The order qp, destination, delete matches indices 0, 1 and 2 in PackageImportTask.
        submit(task, qp, destination, delete);

        // The promise callback tells the user engine to refresh whichever package the import
        // resolved with.
        task.setPromiseCallback(new PromiseCallback<QPackage>() {

            public void refresh(QPackage qp){
                QuasatroApp.getUserEngine().refreshPackage(qp);
            }

            @Override
            public void onPromise(QPackage result) {
                refresh(result);
            }
        });

        return task;
    }


    public ProjectOpenTask newOpenTask(QPackage qp, String opt$project_dir, String opt$project_password, int opt$disableProtectionMethod){
        return newOpenTaskWithTag(qp, opt$project_dir, opt$project_password, opt$disableProtectionMethod, null);
    }

    public ProjectOpenTask newOpenTaskWithTag(QPackage qp, String opt$project_dir, String opt$project_password, int opt$disableProtectionMethod, String tag){
        return newOpenTaskWithCallback(qp, opt$project_dir, opt$project_password, opt$disableProtectionMethod, tag, null);
    }

    public ProjectOpenTask newOpenTaskWithCallback(QPackage qp, String opt$project_dir, String opt$project_password, int opt$disableProtectionMethod, String tag, ProjectOpenTask.OpenCallback callback){
        ProjectOpenTask task = new ProjectOpenTask();

        if(callback!=null)
            task.setCallback(callback);

        // The int lands at index 3, where ProjectOpenTask reads it as the protection bitmask. The
        // password lands at index 2.
        submit(task, qp, opt$project_dir, opt$project_password, opt$disableProtectionMethod, tag);

        return task;
    }


    public ParseTask newParseTask(String xmlSrc, QxtParser.ParsingInterceptor interceptor, QcmValidator.PropositionListener propositionListener, SoundChangeListener soundChangeListener){
        ParseTask task = new ParseTask();
        // The listeners keep positions 1 to 3 even when null, so ParseTask finds each one at the
        // index it checks.
        submit(task, xmlSrc, interceptor, propositionListener, soundChangeListener);
        return task;
    }
}
