/*
 * Callback handed a result; it answers with a boolean and may throw any Exception.
 */
package com.solrozo.qcm.interfaces;

public interface ResultInterceptor<T>
{
    boolean onIntercept(T result) throws Exception;
}
