/*
 * File filter for cache cleanup that marks old regular files as stale.
 */
package com.solrozo.qcm.engines;

import java.io.File;

import codec.ValueDecoder;

class OldFileFilter implements ValueDecoder {
    private final CacheCleanupTask task;
    long age;

    OldFileFilter(CacheCleanupTask task) {
        this.task = task;
    }

    // Files at least three days old are stale
    public Boolean isStale(File f) {
        // Directories are never stale; 3 days is 259,200,000 ms, and age keeps the last computed
        // difference.
        if (f.isDirectory())
            return false;
        else return (age = task.referenceTime - f.lastModified()) >= (3 * 24 * 60 * 60 * 1000);
    }

    @Override
    public Object decode(Object input) {
        return isStale((File) input);
    }
}
