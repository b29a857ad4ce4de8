/*
 * Declares a cancellable promise whose callbacks are registered fluently. then takes the Result,
 * failure a Throwable, abortion a Void and finish an Output. Each registration returns a Promise
 * subtype inferred at the call site, so calls can be chained. compromise takes any number of int
 * states.
 */
package com.android.quasatro.core.interfaces;

public interface Promise<Result> {
    interface PromiseCallback<T> extends com.istat.freedev.processor.Process.PromiseCallback<T> {
        @Override
        void onPromise(T r);
    }

    /**
     * Bundles the result, exception and int state into one value, the type handed to finish
     * callbacks. Its fields are package-private and have getters but no setters.
     */
    class Output<Result> {
        Result result;
        Throwable exception;
        int state;

        public Output(Result result, Throwable exception, int state) {
            this.result = result;
            this.exception = exception;
            this.state = state;
        }

        public Result getResult() {
            return result;
        }

        public Throwable getException() {
            return exception;
        }

        public int getState() {
            return state;
        }


    }

    boolean cancel();

    boolean compromise(int... s);

    <T extends Promise<Result>> T then(PromiseCallback<Result> promise);

    <T extends Promise<Result>> T failure(PromiseCallback<Throwable> promise);

    <T extends Promise<Result>> T abortion(PromiseCallback<Void> promise);

    <T extends Promise<Result>> T finish(PromiseCallback<Output<Result>> promise);
}
