/*
 * Extends the istat base Preferences and keeps the constructor's Context so getContext can return
 * it.
 */
package com.android.quasatro.core.memories;

import android.content.Context;

public class Preferences
        extends istat.android.base.memories.Preferences {
    Context context;

    public Preferences(Context context) {
        super(context);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
