/*
 * Callback that receives a URI command as a plain string.
 */
package com.solrozo.qcm.interfaces;

public interface UriCommandHandler {
    void onNewUriCommand(String uri);
}
