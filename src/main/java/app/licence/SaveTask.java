/*
 * Saves a batch of packages on a worker thread and records per-package failures and a status code
 * in a SaveResult. Before each save it applies or extracts a compatibility flag on the package.
 * execute reads the package job and a mode from the task context, saves each package, posts a
 * notification to each listener and waits between packages while paused. The listener list, paused
 * flag and result are shared with the threads that add listeners, pause, resume or cancel.
 */
package app.licence;

import app.task.WorkerTask;

import promise.BasePromise.TaskContext;

import android.util.SparseArray;

import com.solrozo.qcm.utils.CompatFlags;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class SaveTask extends WorkerTask
{
    /**
     * Any mode other than MODE_LEGACY, MODE_PLAIN included, takes the withCompatFlags path in
     * execute.
     */
    public static int MODE_PLAIN=1;
    public static int MODE_LEGACY=2;


    final  List<SaveListener> listeners=new CopyOnWriteArrayList<>();
    volatile boolean paused=false;
    SaveResult result=new SaveResult();



    public interface SaveListener
    {
        void onPackage(List<QPackage> packages, QPackage packag, int position, int flags);
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // Once emptied, later notifications from the running batch reach no listener.
        listeners.clear();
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
        // Only a started task can pause; the flag is checked after each package has been saved.
        if(isStarted()) paused=true;

    }

    @Override
    protected void onResume() {
        paused=false;
    }

    @Override
    protected void execute(TaskContext taskContext) throws Exception
    {
        // Context slot 0 holds the job that produces the packages and slot 1 holds the mode.
        final Callable<List<QPackage>>packagesJob=taskContext.get(0);

        final List<QPackage> packages=packagesJob.call();
        int mode=taskContext.getInt(1);
        int index=0;
        result.mode=mode;
        result.files=packages;


        for(QPackage qPackage:packages) {
            try {
                // Legacy mode extracts the compat flag from the package; every other mode applies
                // it.
                if(mode== MODE_LEGACY)
                    CompatFlags.extractCompatFlags(qPackage,"compat_bt_3_and_lower");
                else CompatFlags.withCompatFlags(qPackage,"compat_bt_3_and_lower");


                // Saving runs after the flag change, so the stored package carries the chosen flag
                // state.
                Quasatro.save(qPackage);

                // Iterates over a snapshot copy of the listeners; flag 1 marks success, and if
                // notifying throws, the error is recorded for this index and flag 0 is sent.
                for(final SaveListener listener:new ArrayList<>(listeners)) {
                    try {
                        notifyListener(listener, packages, qPackage, index, 1);
                    }catch (Exception e){
                        result.errors.append(index,e);
                        e.printStackTrace();
                        notifyListener(listener, packages, qPackage, index,  0);
                    }

                }

                // Polls every 500 ms while paused; cancelling during the pause returns without
                // resolving.
                while(paused) {
                    Thread.sleep(500);
                    if(isCancelled()) return;
                }

            }catch (InterruptedException e){
                // Restores the interrupt status and rethrows, so an interruption stops the whole
                // batch instead of being recorded.
                Thread.currentThread().interrupt();
                throw e;
            }catch (Exception e){
                // Other failures are stored under the package's index, and processing continues
                // with the next package.
                result.errors.append(index,e);
                e.printStackTrace();
            }finally {
                // Kept in finally so each index matches the package's position in the list.
                index++;
            }
        }

        // 255: no error, 111: every package failed, 127: some packages failed
        if(!result.hasErrors()) result.status= 255;
        else {
            // Errors are keyed by index; e.g. 1 of 4 failing gives 127, 4 of 4 gives 111, and an
            // empty list gives 255.
            if(result.getErrorCount()==packages.size())
                result.status =111;
            else result.status =127;
        }

        resolve(result);
    }

    private void notifyListener(final SaveListener listener, final List<QPackage> packages, final QPackage packag, final int position, final int flags) {
        // notifyState is called once per notification, before the listener callback is posted.
        notifyState(31);
        post(new Runnable() {
            @Override
            public void run() {
                if(listener!=null)
                    listener.onPackage(packages,packag,position,flags);
            }
        });
    }


    /**
     * Returns the task itself so registrations can be chained.
     */
    public SaveTask addListener(SaveListener listener)
    {
        synchronized (listeners){
            listeners.add(listener);
        }
        return  this;
    }



    @Override
    public SaveResult getResult() {
        // Uses the superclass value when present, otherwise the result being built.
        return super.getResult()==null?result: (SaveResult)super.getResult();
    }

    /**
     * Hands the exception to the superclass failure handling, then marks the result failed with
     * 111.
     */
    protected void fail(Exception exception) {
        super.onFailure(exception);
        result.status=111;
    }

    public static class SaveResult
    {
         final SparseArray<Exception> errors=new SparseArray<>();
        List<QPackage> files;
        int mode;
        int status;

        public List<QPackage> getFiles() {
            return files;
        }

        public int getErrorCount() {
            return errors.size();
        }

        public int getStatus() {
            return status;
        }

        public boolean hasErrors()
        {return errors.size()>0;}
    }



}
