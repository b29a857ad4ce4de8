/*
 * Page subclasses get a haptic feedback helper that vibrates the device through the page's
 * activity, with a default or caller-chosen duration.
 */
package com.android.quasatro.core.uis.pages;

import istat.android.base.tools.ToolKits;
import istat.android.freedev.pagers.pages.Page;

public abstract class BasicPage extends Page {

    protected void doFeedback(){
        ToolKits.Hardware.vibrate(getActivity(),90);
    }

    /**
     * The time is passed straight to the vibrate call, unchecked; the no-argument overload uses
     * 90.
     */
    protected void doFeedback(int time){
        ToolKits.Hardware.vibrate(getActivity(),time);
    }
}
