/*
 * Base for push processes that run as a Promise on a shared task executor. proceed registers an
 * adapter callback and submits the process with the order as its parameter. run then hands that
 * order to the subclass's execute. Subclasses report outcomes through the Promise's notify
 * methods, and the adapter forwards them to the Pusher.Callback.
 */
package app.survey.push;

import tasks.Promise;
import tasks.TaskManager;
import async.ResultCallback;

import com.quasatro.survey.core.engines.PushResult;
import com.quasatro.survey.core.engines.Response;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;

abstract class PushProcessBase extends Promise implements PushProcess {
    /**
     * Names the TaskManager instance whose executor runs the process.
     */
    String appName;

    public PushProcessBase() {
        this("AndroidQSurvey");
    }

    public PushProcessBase(String appName) {
        this.appName = appName;
    }

    /**
     * Adapts Promise events to the pusher callback. Errors are cast to PushProcess.Error and
     * successes to PushResult, so other types raise ClassCastException.
     */
    private ResultCallback createListener(Pusher.Callback target){
        return new ResultCallback() {

            @Override
            public void onStart() {

            }

            public void reportError(PushProcess.Error error){
                if(target != null)
                    target.onError(error);
            }

            @Override
            public void onError(Throwable error) {
                reportError((PushProcess.Error)error);
            }

            @Override
            public void onFinish() {
                if(target != null)
                    target.onFinish(PushProcessBase.this.getState());
            }

            @Override
            public void onFault(Throwable error) {
                if(target != null)
                    target.onFailed(error);
            }

            @Override
            public void onProgress(int progress) {
            }

            public void reportSuccess(PushResult result) {
                if(target != null)
                    target.onSuccess(result);
            }

            @Override
            public void onSuccess(Object result) {
                reportSuccess((PushResult)result);
            }
        };
    }

    @Override
    protected void onPrepare() {
    }

    @Override
    protected final void run(TaskContext task) {
        // Parameter 0 is the order that proceed gave to the executor.
        execute((PushOrder)task.getParameter(0));
    }

    @Override
    protected void onCancel() {
    }


    @Override
    protected void onCompleted() {
    }

    /**
     * Context de processus 'push' à définir par
     * concrétisation
     * @param order ordre de push
     */
    protected abstract void execute(PushOrder order);

    /**
     * Démarrer le processus de push
     * @param order  ordre à traiter
     * @param callback call-back
     * @return true si le process à été lancé, false si non.
     */
    @Override
    public final boolean proceed(PushOrder order, Pusher.Callback callback) {
        try{
            // A null callback registers no listener, but the process still runs.
            if(callback != null)
                addCallback(createListener(callback));
            // Any exception while getting or using the executor is printed and turned into false,
            // which makes the pushers return null.
            TaskManager.getInstance(appName).getExecutor().execute(this, order);
            return  true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Response getResponse() {
        // The result wins when it is non-null; otherwise the error is returned, and either must be
        // a Response or the cast fails.
        return (Response) (this.getResult() != null?this.getResult():this.getError());
    }
}
