package com.solrozo.qcm.engines;

import com.quasatro.core.io.QPackage;

/**
 * Thrown when an operation is given a package whose QSystem it does not support.
 */
public class UnsupportedSystemException extends Exception {
    final QPackage qPackage;

    public UnsupportedSystemException(String message, QPackage qPackage) {
        super(message);
        this.qPackage = qPackage;
    }

    public QPackage getPackage() {
        return qPackage;
    }
}
