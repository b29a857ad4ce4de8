/*
 * Opens one picture in a dialog: show rejects a null context or empty uri, supplies an ImageLoader
 * when none is given and shows the dialog; onCreate then builds the zoomable view, sizes the
 * window to fill the screen and has the loader draw the uri into it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;

import com.jsibbold.zoomage.ZoomageView;

import app.events2.ImageLoader;

/**
 * Shows one picture full screen, with pinch zoom. A tap outside or back closes it.
 */
public class ImageViewer extends Dialog {

    final ImageLoader imageLoader;
    final String uri;
    ZoomageView imageView;

    public ImageViewer(Context context, ImageLoader imageLoader, String uri) {
        super(context);
        this.imageLoader = imageLoader;
        this.uri = uri;
    }

    /**
     * Nothing opens for an empty uri.
     */
    public static ImageViewer show(Context context, ImageLoader imageLoader, String uri) {
        if (context == null || TextUtils.isEmpty(uri))
            return null;
        // A fresh ImageLoader is built from the context when none is given, so onCreate always has
        // one.
        ImageViewer viewer = new ImageViewer(context, imageLoader != null ? imageLoader : new ImageLoader(context), uri);
        viewer.show();
        return viewer;
    }

    public ZoomageView getImageView() {
        return imageView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before content is added, which setContentView does just below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        imageView = new ZoomageView(getContext());
        setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setCanceledOnTouchOutside(true);
        // Loads only after the view exists and is set as content.
        imageLoader.displayImage(uri, imageView);
    }
}
