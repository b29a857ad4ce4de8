/*
 * Receives a new URI command as a string.
 */
package com.android.quasatro.core.interfaces;

public interface UriCommandHandler
{
    void onNewUriCommand(String uri);
}
