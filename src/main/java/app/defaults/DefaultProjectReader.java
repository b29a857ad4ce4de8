/*
 * Implements ProjectReader by keeping the PreferenceStore passed to its constructor; it defines no
 * other members.
 */
package app.defaults;

import app.contract.ProjectReader;
import app.storage.PreferenceStore;

public class DefaultProjectReader implements ProjectReader {
    final PreferenceStore store;

    public DefaultProjectReader(PreferenceStore store) {
        this.store = store;
    }
}
