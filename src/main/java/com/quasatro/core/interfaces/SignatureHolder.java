/*
 * Anything exposing a signature string through its getSignature method.
 */
package com.quasatro.core.interfaces;

public interface SignatureHolder {
    String getSignature();
}
