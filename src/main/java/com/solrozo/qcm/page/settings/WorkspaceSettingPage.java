/*
 * Preference screen for workspace settings. It keeps the single_tab and dual_tab checkboxes as a
 * pair, one of which is always checked. It lets the user choose the main working directory once
 * storage permission is held, using request code 33 and offering a retry snackbar on denial.
 * updatePreferenceStates shows either the workspace_settings entry or the main directory entry,
 * depending on StorageAccessSettingPage.canShowSafCaution. The main directory label is a TextView
 * taken from a list row as it attaches, and it is redrawn from QcmMaker.getStorageConfig() after
 * every attach and every pick.
 */
package com.solrozo.qcm.page.settings;

import app.core.QuasatroApp;
import app.dialog.DialogHelper;
import res.Ids;
import res.Strings;
import res.Xmls;
import app.util.PermissionUtils;
import app.util.Triplet;

import app.callback.Callback2;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

public class WorkspaceSettingPage extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    CheckBoxPreference dualTabPreference;
    CheckBoxPreference singleTabPreference;
    PreferenceGroup modeGroup;
    Preference workspaceSettingsPreference;
    Preference unsupportedModePreference;
    Preference mainDirectoryPreference;
    /**
     * Taken from a RecyclerView row in the attach listener. It stays null until that row has been
     * attached.
     */
    TextView mainDirectoryText;

    /**
     * Does nothing while the label is null. Otherwise it writes the placeholder first and replaces
     * it with the resolved path when a main directory exists.
     */
    private void updateMainDirectoryText() {
        if (this.mainDirectoryText != null) {
            this.mainDirectoryText.setText(getString(Strings.select_directory) + "...");
            Uri uri = QcmMaker.getStorageConfig().getMainWorkingDir();
            if (uri != null) {
                FragmentActivity activity = this.getActivity();
                String path = UriHelper.getResolvedPath(activity, uri);
                this.mainDirectoryText.setText(path);
            }
        }
    }

    private void updatePreferenceStates() {

        // Exactly one of the two entries is visible at a time.
        if (StorageAccessSettingPage.canShowSafCaution()) {
            this.workspaceSettingsPreference.setVisible(true);
            this.mainDirectoryPreference.setVisible(false);
        } else {
            this.workspaceSettingsPreference.setVisible(false);
            this.mainDirectoryPreference.setVisible(true);
        }

        updateMainDirectoryText();

    }

    private void pickMainDirectory() {

        Uri uri = QcmMaker.getStorageConfig().getMainWorkingDir();
        // The picker opens at the current main directory. On a pick, the Uri in triplet.first is
        // stored, the user engine is invalidated and the label is redrawn.
        DialogHelper.pickDocumentWithUri(getActivity(), new Callback2() {
            public void onPicked(Triplet triplet) {
                QcmMaker.getAnalytics().logEvent("main_working_dir");

                QcmMaker.getStorageConfig().setMainWorkingDir((Uri) triplet.first);
                QuasatroApp.getUserEngine().invalidate();

                updateMainDirectoryText();
            }

            @Override
            public void onComplete(Object result) {
                onPicked((Triplet) result);
            }
        }, uri);

    }

    /**
     * Used for the first request and for the retry, and also passed by onPreferenceTreeClick.
     */
    static int storagePermissionRequestCode = 33;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked. An empty result array, as from a cancelled
        // request, counts as a denial. requestCode is not compared.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickMainDirectory();
        } else {

            Snackbar.make(getListView(), Strings.storage_permission_denied, Snackbar.LENGTH_LONG)
                    .setAction(Strings.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PermissionUtils.requestWriteAccessDirect(WorkspaceSettingPage.this, storagePermissionRequestCode);
                        }
                    }).show();

        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps the main directory label once its row is attached to the list
        getListView().addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View v) {
                // Rows without the main directory view keep the reference already held. The label
                // is refreshed on every attach, since rows are rebound as they scroll.
                TextView textView = v.findViewById(Ids.main_directory_path);
                if (textView != null) {
                    WorkspaceSettingPage.this.mainDirectoryText = textView;
                }
                updateMainDirectoryText();
            }

            @Override
            public void onChildViewDetachedFromWindow(View v) {
            }
        });
    }


    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // single_tab and dual_tab are handled as a pair. Each branch either sets the other
        // preference from this one's isChecked() or sets this one back to true.
        if (preference.getKey().matches("single_tab|dual_tab")) {
            // Trace for single_tab: if it now reads checked, dual_tab is set to unchecked; if it
            // reads unchecked, it is set back to checked. Either way, the clicked box ends up
            // checked.
            if (Objects.equals(preference.getKey(), "single_tab")) {
                if (this.singleTabPreference.isChecked()) {
                    this.dualTabPreference.setChecked(!this.singleTabPreference.isChecked());
                } else this.singleTabPreference.setChecked(true);
            } else {
                if (this.dualTabPreference.isChecked()) {
                    this.singleTabPreference.setChecked(!this.dualTabPreference.isChecked());
                } else this.dualTabPreference.setChecked(true);
            }
        } else if (preference.getKey().equals("workspace_main_directory")) {
            // Storage permission is required before the picker opens. The directory is picked in
            // onRequestPermissionsResult when the permission is granted.
            if (!PermissionUtils.hasStoragePermission(getActivity())) {
                PermissionUtils.requestWriteAccessDirect(this, storagePermissionRequestCode);
            } else {
                pickMainDirectory();
            }

        }
        // The superclass gets every click, including the keys handled above.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {


        setPreferencesFromResource(Xmls.workspace_settings, rootKey);
        // The keys must exist in Xmls.workspace_settings, or these fields stay null and the calls
        // below throw.
        dualTabPreference = findPreference("dual_tab");
        singleTabPreference = findPreference("single_tab");
        unsupportedModePreference = findPreference("workspace_mode_unsupported");
        modeGroup = findPreference("workspace_mode_group");
        workspaceSettingsPreference = findPreference("workspace_settings");
        mainDirectoryPreference = findPreference("workspace_main_directory");

        // Without workspace mode support, the single tab title gets a lower-cased "unavailable"
        // suffix in brackets when dualTabPreference.isChecked() is true.
        if (!QcmMaker.hasWorkspaceMode()) {
            // This reads the checked state as loaded from the preference resource, before it is
            // overwritten from QcmMaker.getWorkspaceMode() below.
            if (this.dualTabPreference.isChecked()) {
                this.singleTabPreference.setSummary(getString(Strings.single_tab) + " " +
                        "(" + getString(Strings.unavailable).toLowerCase() + ")");
            }
        }

        // SINGLE checks single_tab; every other mode checks dual_tab.
        final boolean singleMode = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE;
        dualTabPreference.setChecked(!singleMode);
        singleTabPreference.setChecked(singleMode);

        updatePreferenceStates();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newVal) {
        // Throws NullPointerException for a preference without a key. Returning false means
        // androidx does not save the new value, for any preference.
        Objects.requireNonNull(preference.getKey());
        return false;
    }
}
