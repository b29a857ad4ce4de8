/*
 * Two int constants for ui code; choice_item reads containerId.
 */
package ui;

public abstract class ViewIds {
    public static final int choice_item = com.solrozo.qcm.R.id.containerId;
    public static final int comment_image = com.solrozo.qcm.R.id.comment_image;
}
