/*
 * Fixes CompletionListener to a Boolean result, so onComplete receives a Boolean.
 */
package com.android.quasatro.core.interfaces;

public interface CompletionStateListener extends CompletionListener<Boolean>
{
}
