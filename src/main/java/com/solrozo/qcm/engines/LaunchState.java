package com.solrozo.qcm.engines;

/**
 * What the application has already shown at its start since the process began.
 */
public class LaunchState {
    private boolean updateWelcomeSkipped;

    public boolean isUpdateWelcomeSkipped() {
        return updateWelcomeSkipped;
    }

    public void setUpdateWelcomeSkipped(boolean updateWelcomeSkipped) {
        this.updateWelcomeSkipped = updateWelcomeSkipped;
    }
}
