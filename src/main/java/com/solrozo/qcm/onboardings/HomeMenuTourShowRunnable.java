package com.solrozo.qcm.onboardings;

/**
 * Runs once the bottom sheet is shown and walks through its menu items.
 */
class HomeMenuTourShowRunnable implements Runnable {
    final HomeMenuTourShowListener parent;

    HomeMenuTourShowRunnable(HomeMenuTourShowListener parent) {
        this.parent = parent;
    }

    public void run() {
        parent.parent.owner.startPresentingMenuOptions(parent.parent.activity, parent.dialog);
    }
}
