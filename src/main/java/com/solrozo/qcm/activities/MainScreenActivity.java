package com.solrozo.qcm.activities;

/**
 * Marks the activities that are the app's main screen, so the application can tell when one is in
 * the foreground.
 */
public interface MainScreenActivity {
}
