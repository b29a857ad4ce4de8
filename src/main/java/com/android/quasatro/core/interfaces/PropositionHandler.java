/*
 * Base contract for proposition handlers: enable or disable input, refresh, and reset.
 */
package com.android.quasatro.core.interfaces;

public interface PropositionHandler
{
    void setInputEnable(boolean inputEnable);

    void refresh();

    void reset();
}
