/*
 * Deletes cached files whose age, measured from referenceTime, reaches three days, using
 * OldFileFilter, then records the current time under a storage key.
 */
package com.solrozo.qcm.engines;

import java.io.File;

import app.util2.FileUtils2;

class CacheCleanupTask implements Runnable {
    final QcmMaker.EnsureEngineStartedProcess process;
    final long referenceTime;

    CacheCleanupTask(QcmMaker.EnsureEngineStartedProcess ensureEngineStartedProcess, long referenceTime) {
        this.process = ensureEngineStartedProcess;
        this.referenceTime = referenceTime;
    }

    @Override
    public void run() {
        final File cacheDir = QcmMaker.getInstance2().getCacheDir();

        if (FileUtils2.directorySize(cacheDir) > Integer.MIN_VALUE) {
            FileUtils2.deleteFilesWithFilter(cacheDir, true, new OldFileFilter(this));
            // The stored value is the time after deletion, which can differ from the referenceTime
            // used to judge ages.
            QcmMaker.getInstance2().createStorage()
                    .putLong("last_environment_regularization_time", System.currentTimeMillis());
        }
    }
}
