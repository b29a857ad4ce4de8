package com.android.quasatro.core.interfaces;

/**
 * Callers can use the return value to tell whether state actually changed.
 */
public interface AutoUpdatable
{
    /**
     * Implement this to refresh the states and info of this instance
     * @param args extra arguments
     * @return true if the implementation has applied a modification on the state of this instance
     */
    boolean update(Object... args);
}
