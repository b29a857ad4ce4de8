/*
 * Shows a dialog that plays media. The static helpers store the host, title and flag, then call
 * show(). onCreate inflates the layout, builds a MediaController bound to the content view and
 * starts playback. Detaching from the window releases the controller.
 */
package app.dialog;

import res.Dimens;
import res.LayoutIds;
import res.ViewIds;

import core.AudioPlayerFactory;

import app.media.MediaController;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class ContentDialog extends Dialog {

    View contentView;
    String title;
    /**
     * Defaults to false, but show() passes true; onCreate feeds this value to setLooping.
     */
    boolean cancelable = false;
    MediaController controller;
    private AudioPlayerFactory host;

    public ContentDialog(Context context) {
        super(context);
    }


    public static final ContentDialog show(Context context, AudioPlayerFactory host, String title) {
        return showDialog(context, host, title, true);
    }

    public static final ContentDialog showDialog(Context context, AudioPlayerFactory host, String title, boolean cancelable) {
        ContentDialog dialog = new ContentDialog(context);
        dialog.cancelable = cancelable;
        dialog.host = host;
        dialog.title = title;
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.media_dialog);
        contentView = findViewById(ViewIds.content);
        contentView.setMinimumWidth(getContext().getResources().getDimensionPixelSize(Dimens.dialog_min_width));
        // Runs inside onCreate, so host and title must already be set before show(), as showDialog
        // does.
        controller = new MediaController.Builder()
                .setDataSource(host, title)
                .setLooping(cancelable)
                .setSeekBarId(ViewIds.seek_bar)
                .setPlayButtonId(ViewIds.play_button)
                .setLoadingViewId(ViewIds.loading)
                .setRootView(contentView)
                .build(getOwnerActivity());
        controller.prepareAndStart();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The controller stays null if onCreate never ran, so this check skips release in that
        // case.
        if (controller != null)
            controller.release();
    }
}
