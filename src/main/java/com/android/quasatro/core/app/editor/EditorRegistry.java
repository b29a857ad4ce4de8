package com.android.quasatro.core.app.editor;

/**
 * Holds the draft storage of the application; setting it makes it the default snapshot
 * repository of the editor.
 */
public class EditorRegistry {
    static EditorRegistry instance;
    DraftStorage drafts;

    public static EditorRegistry getInstance() {
        if (instance == null)
            instance = new EditorRegistry();
        return instance;
    }

    public EditorRegistry setDraftStorage(DraftStorage drafts) {
        this.drafts = drafts;
        EditorSnapshotManager.getInstance().setDefaultRepository(drafts);
        return this;
    }

    public DraftStorage getDrafts() {
        return drafts;
    }
}
