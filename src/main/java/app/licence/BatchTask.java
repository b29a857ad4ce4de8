/*
 * Copies a batch of packages into one folder on a worker thread and records per-package failures
 * and a summary status in a BatchResult. execute gets the package list from a Callable and the
 * target folder from the task context. It copies each package through the user engine, posts a
 * notification to every registered listener, and waits between packages while paused. The listener
 * list, the paused flag and the result are shared between the worker and the callers that pause,
 * resume, cancel or add listeners.
 */
package app.licence;

import app.task.WorkerTask;

import app.core.QuasatroApp;

import promise.BasePromise.TaskContext;

import android.util.SparseArray;

import async.ResultCallback;

import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class BatchTask extends WorkerTask
{

    /**
     * Copy-on-write, so execute can iterate the list while another thread adds or clears
     * listeners.
     */
    final  List<PackageListener> listeners=new CopyOnWriteArrayList<>();
    BatchListener activeListener;
    volatile boolean paused=false;
    BatchResult result=new BatchResult();

    /**
     * Registers the listener for per-package notifications and, through addCallback, as a result
     * callback, then keeps it as the active listener.
     */
    void attachListener(BatchListener listener)
    {
        addListener(listener);
        activeListener=listener;
        super.addCallback(listener);
    }

    /**
     * Hands the exception to the superclass failure handling, then marks the result as failed with
     * status 111.
     */
    protected void fail(Exception exception) {
    super.onFailure(exception);
    result.status=111;
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // Emptying the list means any packages execute still finishes after cancellation notify no
        // one.
        listeners.clear();
        activeListener=null;
    }
    @Override
    protected void onFailure(Throwable throwable) {
        fail((Exception) throwable);
    }

    @Override
    protected void onError(Throwable error) {
        super.onError(error);
        result.status=111;
    }

    @Override
    protected void onPause() {
        // Pausing only takes effect once the task has started; execute checks the flag after each
        // package, so the copy in progress still completes.
        if(isStarted()) paused=true;

    }

    @Override
    protected void onResume() {
        paused=false;
    }

    @Override
    protected void execute(TaskContext taskContext) throws Exception
    {
        // Context slot 0 holds a job that produces the package list and slot 1 holds the
        // destination folder; the job runs here on the worker thread.
        final Callable<List<QPackage>>packagesJob=taskContext.get(0);
        final List<QPackage> packages=packagesJob.call();
        String folder=taskContext.getString(1);

        // Adds a trailing slash so the file name can be appended directly, e.g. "out" becomes
        // "out/".
        if(!folder.endsWith("/"))folder+="/";

        int index=0;
        result.folder=folder;
        result.packages=packages;
        for(QPackage qPackage:packages) {
            try {
               // Each copy is named after the package title, with slashes and backslashes
               // replaced, plus ".qcm"; e.g. title "A/B" in folder "out/" gives "out/A_B.qcm".
               final QPackage p=QuasatroApp.getUserEngine().copy(qPackage,folder+toFileName(qPackage.getSummary().getTitle())+".qcm");

                for(final PackageListener listener:listeners) {
                    try {
                        // Flag 1 reports a successful copy; if posting throws, the error is
                        // recorded for this index and the listener is posted again with flag 0.
                        notifyListener(listener, packages, p, index, 1);
                    }catch (Exception e){
                        result.errors.append(index,e);
                        e.printStackTrace();
                        notifyListener(listener, packages, p, index,  0);
                    }

                }

                // Polls every 500 ms while paused; a cancel during the pause ends execute without
                // resolving a result.
                while(paused) {
                    Thread.sleep(500);

                    if(isCancelled()) return;

                }

            }catch (InterruptedException e){
                // Restores the interrupt status before rethrowing, so an interruption stops the
                // batch instead of being recorded like the errors below.
                Thread.currentThread().interrupt();
                throw e;
            }catch (Exception e){
                // Any other failure is stored under the package's index, and the loop moves on to
                // the next package.
                result.errors.append(index,e);
                e.printStackTrace();
            }finally {
                // Incremented in finally so the index always matches the package's position in the
                // list, which getFailedPackages relies on.
                index++;
            }
        }

        // 255: no error, 111: every package failed, 127: some packages failed
        if(!result.hasErrors()) result.status= 255;
        else {
            // Errors are keyed by index, so the count is the number of distinct failed packages;
            // e.g. 1 of 3 failing gives 127, 3 of 3 gives 111, and an empty list gives 255.
            if(result.getErrorCount()==packages.size())
                result.status =111;
            else result.status =127;
        }

        resolve(result);
    }

    private static String toFileName(String title) {
        if(title==null) return null;
        return title.replace('/','_').replace('\\','_');
    }

    private void notifyListener(final PackageListener listener, final List<QPackage> packages, final QPackage packag, final int position, final int flags) {
        // The listener callback is posted instead of being called directly on the worker thread.
        post(new Runnable() {
            @Override
            public void run() {
                if(listener!=null)
                    listener.onPackage(packages,packag,position,flags);
            }
        });
    }


    public void addListener(BatchListener listener)
    {
        synchronized (listeners){
            listeners.add(listener);
        }
    }


    @Override
    public BatchResult getResult() {
        // Prefers the value held by the superclass and falls back to the result being built while
        // none is set.
        return super.getResult()==null?result: (BatchResult)super.getResult();
    }

    public boolean isRunning() {
        return getWorker()!=null&&paused;
    }


    public interface PackageListener
    {
        void onPackage(List<QPackage> packages, QPackage packag, int position, int flags);
    }

    public interface BatchListener extends PackageListener , ResultCallback {}

    /**
     * Holds a batch outcome: failures keyed by package index, the processed list, the folder and
     * the status code.
     */
    public static class BatchResult
    {
         final SparseArray<Exception> errors=new SparseArray<>();
        List<QPackage> packages;
        String folder;
        int status;

        public int getErrorCount() {
            return errors.size();
        }

        /**
         * Maps each error key back to the package at that index; SparseArray keys are ascending,
         * so failed packages come out in list order.
         */
        public List<QPackage> getFailedPackages() {
            List<QPackage>packages=new ArrayList<>();
            for(int i=0;i<errors.size();i++)
            {
                final int key=errors.keyAt(i);
                packages.add(this.packages.get(key));
            }
            return packages;
        }


        /**
         * Joins the failed titles, each followed by a newline; with no failures the result is an
         * empty string.
         */
        public String getFailedTitles() {
            final Iterator<QPackage> it=getFailedPackages().iterator();
            String titles="";

            while(it.hasNext()){
                titles+=it.next().getSummary().getTitle()+"\n";
            }

            return titles;
        }

        public int getStatus() {
            return status;
        }

        public boolean hasErrors()
        {return errors.size()>0;}
    }



}
