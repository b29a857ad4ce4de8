/*
 * Implements ProjectStore by keeping the PreferenceStore passed to its constructor; it defines no
 * other members.
 */
package app.defaults;

import app.contract.ProjectStore;
import app.storage.PreferenceStore;

public class DefaultProjectStore implements ProjectStore {
    final PreferenceStore store;

    public DefaultProjectStore(PreferenceStore store) {
        this.store = store;
    }
}
