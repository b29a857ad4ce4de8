/*
 * Implements Promise as an already settled value: the factories set result or cause, and each
 * callback runs at once, on the calling thread, against the current state. No listener is stored,
 * so removeListener always returns false. isDone needs a non-null result or cause, so empty and
 * newPromise instances stay cancellable. Cancelling suppresses success, failure and completion
 * callbacks, while cancel listeners fire.
 */
package app.util;

import promise.Promise;

public class ResultPromise implements Promise {
	Object result;
	Throwable cause;
	boolean cancelled =false;
	
	public static ResultPromise newEmptyPromise() {
		return newSuccessPromise(null);
	}
	public static ResultPromise newSuccessPromise(Object result) {
		ResultPromise promise = new ResultPromise();
		promise.result = result;
		return promise;
	}
	public static ResultPromise newFailedPromise(Throwable cause) {
		ResultPromise promise = new ResultPromise();
		promise.cause = cause;
		return promise;
	}
	public static ResultPromise newPromise() {
		return new ResultPromise();
	}

	private ResultPromise() {
	}



	@Override
	public boolean cancel() {
		if (!isDone()) {
			cancelled = true;
			return true;
		}

		return false;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean removeListener(PromiseCallback callback) {
		return false;
	}

	@Override
	public boolean isDone() {
		return cause != null || result != null;
	}

	@Override
	public Promise addCancelledListener(PromiseCallback callback) {
		if (callback != null && cancelled)
			callback.onPromise(null);
		return this;
	}

	@Override
	public Promise onFailure(PromiseCallback callback) {
		if (!cancelled && cause != null && callback != null)
			callback.onPromise(cause);
		return this;
	}

	@Override
	public Promise onComplete(PromiseCallback callback) {
		if (!cancelled && callback != null)
			callback.onPromise(new PromiseResult(result, cause, (cause != null) ? 127 : 255));
		return this;
	}

	@Override
	public Promise onSuccess(PromiseCallback callback) {
		// Also fires, with null, when neither value is set.
		if (!cancelled && (result != null || cause == null) && callback != null)
			callback.onPromise(result);
		return this;
	}
}
