/*
 * Base preference screen that registers itself as click and change listener and fans each change
 * out to a queue of registered change listeners. Listeners run in queue order through
 * onPreferenceChange, and the first one that returns true stops the walk and rejects the new
 * value.
 */
package com.solrozo.qcm.page.settings;

import app.util.CommonUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SettingPage extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {


    final ConcurrentLinkedQueue ignoreListeners = new ConcurrentLinkedQueue<>();
    /**
     * A ConcurrentLinkedQueue lets listeners be added while onPreferenceChange is iterating; its
     * iterator is weakly consistent and never throws ConcurrentModificationException.
     */
    final ConcurrentLinkedQueue<OnPreferenceChangeListener> changeListeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue createViewListeners = new ConcurrentLinkedQueue<>();


    @Override
    public boolean onPreferenceClick(Preference preference) {
        Iterator iterator = ignoreListeners.iterator();
        if (iterator.hasNext()) {
            // No listener type is supported here: any queued entry fails
            iterator.next();
            throw null;
        }
        return true;
    }

    /**
     * Forwards to addOnPreferenceChangeListenerAt with position -1. The result is whatever
     * CommonUtils.addToQueue reports.
     */
    public boolean addOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        return addOnPreferenceChangeListenerAt(listener, -1);
    }

    public boolean addOnPreferenceChangeListenerAt(OnPreferenceChangeListener listener, int pos) {
        return CommonUtils.addToQueue(changeListeners, listener, true, pos);
    }

    /**
     * The meaning of true is inverted relative to the listeners. For example, if A returns false
     * and B returns true, the loop stops at B and the method returns false, so the preference
     * keeps its old value. With no listeners it returns true and the change is stored.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        for (OnPreferenceChangeListener listener : changeListeners) {
            if (listener.onPreferenceChange(preference, newValue)) return false;
        }
        return true;
    }


    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built by the superclass first and returned unchanged when
        // createViewListeners is empty.
        View resview = super.onCreateView(inflater, container, savedInstanceState);
        Iterator iterator = createViewListeners.iterator();
        if (iterator.hasNext()) {
            // No listener type is supported here: any queued entry fails
            iterator.next();
            throw null;
        }
        return resview;
    }
}
