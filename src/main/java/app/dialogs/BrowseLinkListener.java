/*
 * Turns any clicked link into a call to the supplied Runnable, whatever text or url was clicked;
 * long clicks are ignored.
 */
package app.dialogs;

import app.events2.LinkHandler;

class BrowseLinkListener implements LinkHandler.LinkClickListener {
    final CopyDialog dialog;
    final Runnable runnable;

    BrowseLinkListener(CopyDialog dialog, Runnable runnable) {
        this.dialog = dialog;
        this.runnable = runnable;
    }

    @Override
    public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
        runnable.run();
    }

    @Override
    public void onLongClick(String msg) {}
}
