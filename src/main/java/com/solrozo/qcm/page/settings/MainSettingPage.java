/*
 * Builds the main settings screen from a preference resource and keeps three behaviours on it. It
 * shows exactly one of three workspace preferences, chosen from the storage's dual-mode flag and
 * SAF availability. It keeps the single and dual tab checkboxes exclusive, so one of them always
 * stays checked. It fills the language list from the supported locales and marks the ones without
 * a translation. When a language is picked, it maps the name back to a Locale and applies it to
 * the app and to analytics half a second later.
 */
package com.solrozo.qcm.page.settings;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app.engine.WorkspaceStorage;
import app.resid.PluralsIds;
import app.resid.ResourceIds;
import com.solrozo.qcm.engines.LocaleManager;
import app.util2.StringUtils2;

import com.solrozo.qcm.engines.QcmMaker;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MainSettingPage extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener{

    CheckBoxPreference singleTabPref;
    CheckBoxPreference dualTabPref;
    ListPreference languagePref;
    Preference workspaceModeUnsupportedPref, workspaceSettingsPref;

    PreferenceGroup workspaceModeGroup;

    /**
     * Loads resources for sysLang and compares their languageCode string with the locale's own
     * language code, both lowercased. It returns true only when they match; the list setup uses a
     * false result to mark a locale that the app's resources don't cover.
     */
    private boolean isSameAsAppLanguage(Locale sysLang) {
        Resources resources = LocaleManager.getLocalizedResources(getActivity(), sysLang);
        String resValue = resources.getString(ResourceIds.languageCode).toLowerCase();
        String langCode = sysLang.getLanguage().toLowerCase();
        return Objects.equals(langCode, resValue);
    }

    /**
     * Pushes the chosen locale to both the app singleton and analytics, so the two agree.
     */
    private static void applyLocale(Locale objLocale) {
        QcmMaker.getInstance2().setLocaleObject(objLocale);
        QcmMaker.getAnalytics().updateLocale(objLocale);
    }


    /**
     * Falls back to the system locale when no supported locale matches the list value.
     */
    private Locale findLocale(String prefKey) {
        return findLocaleOrDefault(prefKey, QcmMaker.getSystemLocale());
    }

    /**
     * Compares prefKey, case-insensitively, with each supported locale's language name in that
     * locale's own language, the form the list entries carry. The first match wins and no match returns defaultLocale. prefKey must not be
     * null.
     */
    private Locale findLocaleOrDefault(String prefKey, Locale defaultLocale) {
        Locale objLocale = null;
        String name = prefKey;
        List<Locale> locales = QcmMaker.getInstance2()
                .getSupportedLocales();
        for (Locale locale : locales) {
            // List values are capitalized names, so this lowercase comparison is what lets them
            // match the raw display names; for example, a value "Français" matches "français".
            if (Objects.equals(name.toLowerCase(),
                    locale.getDisplayLanguage(locale).toLowerCase())) {
                objLocale = locale;
                break;
            }
        }

        if (objLocale == null) {
            objLocale = defaultLocale;
        }
        return objLocale;
    }


    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // By the time this runs, the tapped checkbox has already toggled. Unchecking the checked
        // box re-checks it, and checking one box unchecks the other. For example, with single on
        // and dual off, tapping dual turns dual on and single off.
        if(preference.getKey().matches("single_tab|dual_tab")){
            if(Objects.equals(preference.getKey(), "single_tab")){
                if(singleTabPref.isChecked()){
                    dualTabPref.setChecked(!singleTabPref.isChecked());
                }else{
                    singleTabPref.setChecked(true);
                }
            }else if(dualTabPref.isChecked()) {
                singleTabPref.setChecked(!dualTabPref.isChecked());
            }else{
                dualTabPref.setChecked(true);
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(PluralsIds.mainSettings, rootKey);

        languagePref = findPreference("language");
        workspaceSettingsPref = findPreference("workspace_settings");
        workspaceModeUnsupportedPref = findPreference("workspace_mode_unsupported");
        dualTabPref = findPreference("dual_tab");
        singleTabPref = findPreference("single_tab");
        workspaceModeGroup = findPreference("workspace_mode_group");

        WorkspaceStorage dataStorage = QcmMaker.getDataStorage();
        // Exactly one workspace preference is visible: the unsupported note when dualTab is false,
        // workspace settings when dualTab and SAF are both true, and the mode group when dualTab
        // is true without SAF.
        boolean dualTab = dataStorage.isDualMode(QcmMaker.WorkspaceMode.SINGLE);
        boolean safAvailable = dataStorage.isSafAvailable();
        workspaceModeUnsupportedPref.setVisible(!dualTab);
        workspaceSettingsPref.setVisible(dualTab && safAvailable);
        workspaceModeGroup.setVisible(dualTab && !safAvailable);

        List<Locale> listLang = QcmMaker.getInstance2().getSupportedLocales();

        // Both arrays share their indices with listLang. Entries get a suffix below, while
        // entryValues keep the bare capitalized name that findLocale matches.
        CharSequence[] entries = new CharSequence[listLang.size()];
        CharSequence[] entryValues = new CharSequence[listLang.size()];


        // Stays 0, the first locale, when no supported locale's name equals the current one.
        int entryIndex = 0;
        Locale currentLocale = QcmMaker.getInstance2().getCurrentLocale();
        String currentDisplayLanguage = currentLocale.getDisplayLanguage(currentLocale);
        for (int i = 0; i < listLang.size(); i++) {
            Locale lang = listLang.get(i);

            // The name is in the locale's own language, as is currentDisplayLanguage for the
            // current locale. The match below compares them before capitalizing.
            String displayName = lang.getDisplayLanguage(lang);
            entryValues[i] = entries[i] = StringUtils2.capitalize(displayName);

            if (Objects.equals(displayName, currentDisplayLanguage)) {
                entryIndex = i;
            }

            // A locale whose localized resources report a different language code is shown with
            // the untranslated label appended.
            if(!isSameAsAppLanguage(lang)){
                entries[i] += " ("+getString(ResourceIds.untranslatedLabel)+")";
            }
        }

        languagePref.setEntries(entries);
        languagePref.setEntryValues(entryValues);
        languagePref.setValueIndex(entryIndex);
        languagePref.setTitle(ResourceIds.languageTitle);
        languagePref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        switch (key) {
            case "language": {
                String nlang = newValue.toString();
                Locale objLocale = findLocale(nlang);
                // Runs on the main thread 500 ms later, so this listener returns before the locale
                // changes.
                QcmMaker.postOnMainThreadDelayed(() -> {
                    applyLocale(objLocale);
                }, 500);
            }

            break;
        }

        // Returning false stops the ListPreference from storing the value itself; the locale is
        // applied only through applyLocale.
        return false;
    }
}
