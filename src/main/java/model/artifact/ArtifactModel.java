package model.artifact;

import sources.DataSource;
import stores.DataStore;

public class ArtifactModel {
    private DataSource source;
    private DataStore store;

    /**
     * Keeps the given source and store as passed, with no null checks.
     */
    public ArtifactModel(DataSource source, DataStore store) {
        this.source = source;
        this.store = store;
    }
}
