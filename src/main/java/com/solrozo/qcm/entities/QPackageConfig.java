package com.solrozo.qcm.entities;

import app.engine.PlayModes;

/**
 * Play settings kept for one package. The play mode is 0 for training and 1 for exam.
 */
public class QPackageConfig {
    int playMode;

    /**
     * A config that uses the default play mode.
     */
    public static QPackageConfig defaultOne() {
        QPackageConfig config = new QPackageConfig();
        config.setPlayMode(PlayModes.getDefaultPlayMode());
        return config;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }
}
