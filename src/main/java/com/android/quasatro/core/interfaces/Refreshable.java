package com.android.quasatro.core.interfaces;

public interface Refreshable {
    /**
     * Do refresh
     *
     * @return true new Content is present false without anything change
     */
    boolean refresh();
}
