package app.licence;

import tasks.Promise;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import r9.B_2;
import r9.e_2;
import r9.f_2;
import r9.x_2;
import r9.z_2;

/**
 * A promise driven by one asynchronous request: subclasses build the request and turn the response
 * into a resolved value or a rejection.
 */
public abstract class RequestTask extends Promise
{
    e_2 call;
    @Override
    public boolean isCancelled() {
        // Reports not cancelled until start has created the call.
        return call!=null&& call.m();
    }

    @Override
    protected void onCancel() {
        // Precondition: start has run, since call is only set there.
        call.cancel();
    }

    @Override
    protected void start(TaskContext taskContext) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
    {
        x_2.a_2 builder=new x_2.a_2();
        configureClient(builder,taskContext);
        x_2 client=builder.a();
        z_2.a_2 requestBuilder=new z_2.a_2();
        buildRequest(requestBuilder,taskContext);
        requestBuilder.o(this);
        call=client.v(requestBuilder.a());
        call.b0(new f_2() {
            @Override
            public void a(e_2 requestCall, B_2 response) {
                // Otherwise the task is rejected with the error built by extractError.
                if(response.H()) resolve(parseResponse(response));
                else{
                    Throwable error=extractError(response);
                    reject(error);
                }

            }

            @Override
            public void b(e_2 requestCall, IOException e) {
                // An IOException here goes to notifyError, not reject.
                notifyError(e);
            }
        });
    }

    protected abstract Throwable extractError(B_2 b);

    protected abstract Object parseResponse(B_2 b);

    /**
     * Hook with no default behaviour; override to adjust the client before it is built.
     */
    protected void configureClient(x_2.a_2 builder, TaskContext context){

    }
    protected abstract void buildRequest(z_2.a_2 builder, TaskContext context);



}
