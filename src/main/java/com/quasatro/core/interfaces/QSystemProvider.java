/*
 * Looks up a QSystem for the given URI string.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.engines.QSystem;

public interface QSystemProvider {
    QSystem getQSystem(String uri);
}
