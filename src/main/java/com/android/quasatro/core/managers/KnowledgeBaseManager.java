package com.android.quasatro.core.managers;

import android.content.Context;

/**
 * The knowledge base manager records and looks up learned {@link Entry} items of a knowledge base.
 * <p>
 * The default implementation knows nothing; subclasses should provide a real one.
 */
public class KnowledgeBaseManager {
    public KnowledgeBaseManager() {

    }

    /**
     * Always false here, so every name counts as unknown unless a subclass overrides this.
     */
    public boolean isKnown(Context context, String name) {
        return false;
    }

    /**
     * No-op here; isKnown still returns false after append.
     */
    public void append(Context context, String name) {

    }

    /**
     * 0 stands for no recorded time in this default.
     */
    public long getAppendAt(Context context, String name) {
        return 0L;
    }

    /**
     * The default entry has a null name and createdAt 0.
     */
    public Entry getEntry() {
        return new Entry();
    }

    public static class Entry {
        String name;
        long createdAt;

        public Entry() {
        }

        public Entry(String name, long createdAt) {
            this.name = name;
            this.createdAt = createdAt;
        }

        public String getName() {
            return name;
        }

        public long getCreatedAt() {
            return createdAt;
        }
    }

}
