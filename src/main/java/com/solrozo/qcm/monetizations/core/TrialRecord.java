package com.solrozo.qcm.monetizations.core;

/**
 * Outcome of a trial restore request: how many restores were asked so far and when the next one
 * may run.
 */
public class TrialRecord {
    final int attemptCount;
    final long nextAttemptTime;
    final LicenseInfo info;

    public TrialRecord(int attemptCount, long nextAttemptTime, LicenseInfo info) {
        this.attemptCount = attemptCount;
        this.nextAttemptTime = nextAttemptTime;
        this.info = info;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public long getNextAttemptTime() {
        return nextAttemptTime;
    }

    public LicenseInfo getInfo() {
        return info;
    }
}
