/*
 * Turns to a page position, reporting through a PageTurner.TurnCallBack.
 */
package com.android.quasatro.core.interfaces;

import istat.android.freedev.pagers.utils.PageTurner;

public interface Turnable {
    void turn(int position, PageTurner.TurnCallBack turnCallBack);
}
