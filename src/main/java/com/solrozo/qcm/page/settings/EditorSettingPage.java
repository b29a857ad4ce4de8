/*
 * Shows the editor preference screen from a resource, adds the settings menu to the toolbar, and
 * reports preference clicks and changes with short toasts that carry the preference key.
 * onPreferenceChange accepts every new value by returning true, and onCreatePreferences turns on
 * the options menu so that onCreateOptionsMenu gets called.
 */
package com.solrozo.qcm.page.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.resid.BoolIds;
import app.resid.PluralsIds;

public class EditorSettingPage extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener{

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true marks the click as handled, so the preference library stops its own click
        // handling for this preference.
        Toast.makeText(getActivity(), "Click="+preference.getKey(), Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Toast.makeText(getActivity(), "clicked="+preference.getKey(), Toast.LENGTH_SHORT).show();
        preference.getKey().matches("single_tab|dual_tab");
        // Delegating to the base class keeps the library's default tree-click handling, such as
        // opening a fragment or intent set on the preference.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Without this call the fragment's onCreateOptionsMenu below is not invoked.
        setHasOptionsMenu(true);
        setPreferencesFromResource(PluralsIds.editorSettings, rootKey);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Toast.makeText(getActivity(), "Changed="+preference.getKey(), Toast.LENGTH_SHORT).show();
        final String key = preference.getKey();
        switch (key){
            case "language":{

            }
        }
        return true;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated through the activity's inflater rather than the one passed in, and
        // the base call follows it.
        getActivity().getMenuInflater().inflate(BoolIds.settingsMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
