package app.storage;

import java.io.File;

import app.mapping.KeyMapper;

/**
 * A directory whose files are named from keys by a KeyMapper.
 */
public interface FileMapper {
    /**
     * Names a key by the MD5 of its text.
     */
    KeyMapper DEFAULT = istat.android.base.memories.FileCache.DEFAULT_ENTRY_GENERATOR::onGenerateEntry;

    KeyMapper defaultMapper = DEFAULT;

    /**
     * The file at that relative path inside the directory.
     */
    File getFile(String name);

    default File resolveChild(String name) {
        return getFile(name);
    }

    default File fileFor(String name) {
        return getFile(name);
    }

    /**
     * The file that the key maps to, or null when the mapper gives it no name.
     */
    File resolveFile(String key);

    /**
     * Deletes the file that the key maps to; false when there was none.
     */
    boolean remove(String key);

    void setKeyMapper(KeyMapper keyMapper);

    default void setKeyResolver(KeyMapper keyMapper) {
        setKeyMapper(keyMapper);
    }
}
