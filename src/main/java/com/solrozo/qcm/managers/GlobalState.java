package com.solrozo.qcm.managers;

/**
 * The process-wide state shared by the application components.
 */
public class GlobalState {
    static GlobalState instance;

    GlobalState() {
    }

    public static synchronized GlobalState getInstance() {
        if (instance == null)
            instance = new GlobalState();
        return instance;
    }
}
