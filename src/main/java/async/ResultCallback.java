/*
 * Callback for start, progress, finish, a success value and failures.
 */
package async;

public interface ResultCallback {
    void onStart();

    void onFinish();

    void onFault(Throwable throwable);

    void onProgress(int progress);

    void onError(Throwable exception);

    void onSuccess(Object obj);
}
