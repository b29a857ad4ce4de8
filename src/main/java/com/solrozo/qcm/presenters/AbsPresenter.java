/*
 * Base for presenters that hold their hosting FragmentActivity and a root view, exposing the
 * activity as Context and a typed view lookup.
 */
package com.solrozo.qcm.presenters;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.AutoUpdatable;
import com.android.quasatro.core.interfaces.Updatable;

abstract class AbsPresenter<T> implements AutoUpdatable, Updatable<T> {
    final View baseView;
    final FragmentActivity activity;

    public AbsPresenter(FragmentActivity activity, View view) {
        this.activity = activity;
        this.baseView = view;
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Searches the whole activity layout, not baseView; the cast is unchecked, so a wrong expected
     * type fails with ClassCastException where the caller assigns the result.
     */
    protected <T extends View> T findViewById(int id) {
        View child = activity.findViewById(id);
        return child == null ? null : ((T) child);
    }
}
