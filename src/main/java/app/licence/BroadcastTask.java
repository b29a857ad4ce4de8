/*
 * Checks, in a worker thread, whether each package from a list is available to the user engine and
 * reports every package to the registered listeners. The list comes from a Callable at context
 * index 0; for each package a state of 1 (available) or 0 is posted to each listener along with
 * the package's position. The task then resolves with null, so the listeners carry all the
 * information.
 */
package app.licence;

import app.core.QuasatroApp;

import app.task.WorkerTask;

import promise.BasePromise.TaskContext;

import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BroadcastTask extends WorkerTask
{
  final  List<PackageListener> listeners=new ArrayList<>();
    public interface PackageListener
    {
        void onPackage(List<QPackage>packages,QPackage packag, int position,int flags);
    }

    public BroadcastTask() {

    }

    @Override
    protected void execute(TaskContext taskContext) throws Exception
    {
        final Callable<List<QPackage>>packagesJob=taskContext.get(0);
        final List<QPackage> packages=packagesJob.call();
        int index=0;
        for(QPackage qPackage:packages) {
            // The availability check runs on the worker thread; only the listener call is posted.
            notifyListeners(packages,qPackage,index,QuasatroApp.getUserEngine().isAvailable(qPackage,true)?1:0);
            index++;
        }

        // There is no result value; the per-package callbacks are the only output.
        resolve(null);
    }
    public BroadcastTask addListener(PackageListener listener)
    {
        synchronized (listeners){
            listeners.add(listener);
        }

        return this;
    }

    private void notifyListeners(List<QPackage>packages, QPackage packag, int position, final int state) {
        // Iterates over a copy, so listeners added while the loop runs do not disturb it and are
        // only called for later packages.
        final List<PackageListener>temp=new ArrayList<>(listeners);
        for(final PackageListener listener:temp)
            postListenerCall(listener,packages,packag,position,state);
    }

    private void postListenerCall(final PackageListener listener, final List<QPackage> packages, final QPackage packag, final int position, final int state)
    {
        // Sends state 31 to the base task once per listener call, before the call is posted.
        notifyState(31);
        post(new Runnable() {
            @Override
            public void run() {
                if(listener!=null)
                    listener.onPackage(packages,packag,position,state);
            }
        });
    }
}
