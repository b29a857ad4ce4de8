/*
 * Keeps named proposition shortcuts in the "PropositionShortcutRepository" preference store, keyed
 * by shortcut name, with each shortcut's toString form as the value. Creating a store seeds two
 * localized defaults when it is empty, and findAll rebuilds every stored value through
 * PropositionShortcut.from.
 */
package app.qcm.ui;

import app.core.QuasatroApp;

import app.callbacks.ItemProvider;

import android.content.Context;

import com.android.quasatro.creator.entities.PropositionShortcut;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.storage.PreferenceStore;

import res.StringIds;

public class PropositionShortcutStore implements ItemProvider {


    public PropositionShortcutStore() {

        // Seeds two localized default shortcuts when the store is empty.
        if (getStore().size() == 0) {

            // Strings come from the application instance, so seeding needs no Context from the
            // caller.
            final Context context = QuasatroApp.getInstance();

            PropositionShortcut shortcut = new PropositionShortcut();

            shortcut.setName(context.getString(StringIds.default_shortcut_name));
            shortcut.addProposition(new Qcm.Proposition(context.getString(StringIds.default_shortcut_first_proposition)));
            shortcut.addProposition(new Qcm.Proposition(context.getString(StringIds.default_shortcut_second_proposition)));

            store(shortcut);

            shortcut = new PropositionShortcut();

            shortcut.setName(context.getString(StringIds.alternative_shortcut_name));
            shortcut.addProposition(new Qcm.Proposition(context.getString(StringIds.alternative_shortcut_first_proposition)));
            shortcut.addProposition(new Qcm.Proposition(context.getString(StringIds.alternative_shortcut_second_proposition)));

            store(shortcut);
        }
    }


    @Override
    public boolean contains(String s) {
        return getStore().contains(s);
    }

    @Override
    public List<PropositionShortcut> findAll() {
        final List<PropositionShortcut> entries = new ArrayList<>();

        // Each stored value is parsed back with PropositionShortcut.from; the list follows the
        // order of the map that getAll returns.
        for (Map.Entry<String, ?> entry : ((Map<String, ?>) getStore().getAll()).entrySet()) {
            PropositionShortcut shortcut = PropositionShortcut.from(entry.getValue().toString());
            entries.add(shortcut);
        }

        return entries;
    }

    @Override
    public boolean delete(String s) {
        return getStore().remove(s);
    }

    public PropositionShortcut findByName(String s) {
        // Reads by name through the store's object lookup rather than through
        // PropositionShortcut.from.
        return (PropositionShortcut) getStore().getObject(s, PropositionShortcut.class);
    }

    @Override
    public void save(Object o) {
        // Accepts only a PropositionShortcut; any other object throws ClassCastException.
        store((PropositionShortcut) o);
    }

    public void store(PropositionShortcut shortcut) {
        // The name is the key, so contains and delete take a shortcut name.
        getStore().putString(shortcut.getName(), shortcut.toString());
    }

    PreferenceStore getStore() {
        // Fetched from QuasatroApp on every call, never held in a field.
        return QuasatroApp.getStorage("PropositionShortcutRepository");
    }
}
