/*
 * Runs one HTTP request as a promise using OkHttp: start builds a client and a request through
 * subclass hooks, tags the request with this task and enqueues it asynchronously. A successful
 * response resolves with the subclass's parsed value, an unsuccessful status rejects with the
 * subclass's error, and a network failure is reported through notifyError. The Call is kept so
 * cancellation can reach the request in flight.
 */
package app.licence;

import tasks.Promise;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class RequestTask extends Promise
{
    Call call;
    @Override
    public boolean isCancelled() {
        // Cancellation is read from the OkHttp call, so the task counts as not cancelled before
        // start has created it.
        return call!=null&& call.isCanceled();
    }

    @Override
    protected void onCancel() {
        // Relies on start having run, since call is only assigned there.
        call.cancel();
    }

    @Override
    protected void start(TaskContext taskContext) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
    {
        OkHttpClient.Builder builder=new OkHttpClient.Builder();
        // Subclasses can set timeouts, TLS or interceptors here before the client is built; the
        // declared security exceptions belong to this step.
        configureClient(builder,taskContext);
        OkHttpClient client=builder.build();
        Request.Builder requestBuilder=new Request.Builder();
        buildRequest(requestBuilder,taskContext);
        // The tag links the request to this task, so the call can be identified later by its tag.
        requestBuilder.tag(this);
        call=client.newCall(requestBuilder.build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call requestCall, Response response) {
                // isSuccessful covers status codes 200 to 299; any other code goes to
                // extractError.
                if(response.isSuccessful()) resolve(parseResponse(response));
                else{
                    Throwable error=extractError(response);
                    reject(error);
                }

            }

            @Override
            public void onFailure(Call requestCall, IOException e) {
                // Transport failures such as a timeout or a lost connection arrive here instead of
                // in onResponse.
                notifyError(e);
            }
        });
    }

    protected abstract Throwable extractError(Response b);

    protected abstract Object parseResponse(Response b);

    /**
     * Does nothing by default, so the client keeps OkHttp's default settings.
     */
    protected void configureClient(OkHttpClient.Builder builder, TaskContext context){

    }
    protected abstract void buildRequest(Request.Builder builder, TaskContext context);



}
