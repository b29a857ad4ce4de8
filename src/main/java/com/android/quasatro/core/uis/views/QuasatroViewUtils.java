/*
 * Helpers for views: a click listener that fires only after several clicks, disabling views for a
 * delay, layout managers that swallow index errors during layout, and lookups of toolbar children
 * (some through reflection). It also measures offsets and screen sizes, converts dimensions, and
 * opens a drawer then runs a callback once. Entity helpers read extras from a Qcm entity to pick
 * an image scale type or a text engine. renderText sends each label through HTML, Markdown, a
 * warning for unsupported math engines, or plain text with optional end punctuation.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.WindowDecorActionBar;
import androidx.appcompat.widget.DecorToolbar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.utils.ReflectionUtils;
import app.util2.StringUtils2;

import com.quasatro.core.entities.Qcm;

import java.util.Stack;

import resources.ColorIds;

public abstract class  QuasatroViewUtils {

    /**
     * Runs listener only on every threshold-th click, counting per installed listener. With
     * threshold 3, clicks 1 and 2 are swallowed and click 3 runs listener and resets the count to
     * 0. A threshold of 1 or less fires on every click, and a null listener still resets the
     * count.
     */
    public static void setThrottledClickListener(View v, View.OnClickListener listener, final int threshold){
        if(v == null)
            return;

        v.setOnClickListener(new View.OnClickListener() {
            // Click counter that lives inside this anonymous listener, so each call gets its own
            // count.
            int threshice = 0;
            @Override
            public void onClick(View v) {

                ++ threshice;

                if(threshice >= threshold){
                    if(listener != null)
                        listener.onClick(v);

                    threshice = 0;
                }
            }
        });
    }

    /**
     * Only the scale type is applied from the entity so far.
     */
    public static void applyImageEntity(ImageView imageView, Qcm.QcmEntity entity) {
        applyScaleType(imageView, entity);
    }

    public static void applyScaleType(ImageView imageView, Qcm.QcmEntity entity){
        // A null value, or a name parseScaleType does not know, ends up as CENTER_CROP.
        String mScaleType = entity.getExtras().getString("quasatro_image_scale_type");
        ImageView.ScaleType scaleType = parseScaleType(mScaleType);
        imageView.setScaleType(scaleType);
    }

    /**
     * Declared as LinearLayoutManager, which GridLayoutManager extends, so callers must cast to
     * reach grid-only methods such as span settings.
     */
    public static final LinearLayoutManager createSafeGridLayoutManager(Context context, int spanCount) {

        return new GridLayoutManager(context, spanCount){
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state){
                // An IndexOutOfBoundsException thrown during layout is logged and that layout pass
                // is dropped instead of crashing the RecyclerView.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Log.e("TAG", "meet a IOOBE in RecyclerView");
                }
            }
        };
    }

    public static final LinearLayoutManager createSafeLinearLayoutManager(Context context) {

        return new LinearLayoutManager(context){
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state){
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Log.e("TAG", "meet a IOOBE in RecyclerView");
                }
            }
        };
    }

    /**
     * Changes only clickability, not the enabled state, so the view keeps its normal look; till is
     * the delay in milliseconds before clicks are accepted again.
     */
    public static void disableClickTemporarily(View view, int till){
        if(view == null)
            return;

        view.setClickable(false);

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, till);
    }



    /**
     * Tries two lookups in turn: a view-tree search for an ImageView whose drawable is the same
     * object as the toolbar's overflow icon, and, if that finds nothing, a chain of private
     * fields.
     */
    public static View findOverflowButton(Toolbar toolbar) {

        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            // Depth-first walk with an explicit stack. Drawables are compared by reference, not by
            // equals.
            Stack<ViewGroup> stack = new Stack<>();
            stack.push(toolbar);

            while (!stack.empty()) {
                ViewGroup group = stack.pop();
                for (int i = 0, len = group.getChildCount(); i < len; i++) {
                    View child = group.getChildAt(i);
                    if (child instanceof ViewGroup) {
                        stack.push((ViewGroup) child);
                    } else if (child instanceof ImageView && ((ImageView) child).getDrawable() == overflowIcon) {
                        return child;
                    }
                }
            }
        }

        // Reflection path through mMenuView, then mPresenter, then mOverflowButton. A missing or
        // inaccessible field becomes an IllegalStateException.
        try {
            Object menuView = ReflectionUtils.getFieldValue(toolbar, "mMenuView");
            Object mPresenter = ReflectionUtils.getFieldValue(menuView, "mPresenter");
            return (View) ReflectionUtils.getFieldValue(mPresenter, "mOverflowButton");
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Could not find overflow view for Toolbar!", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to access overflow view for Toolbar!", e);
        }
    }

    /**
     * Looks only at direct children, in child order, and returns null when none is a TextView.
     */
    public static View findFirstTextView(Toolbar toolbar){
        View title = null;

        for(int i = 0; i < toolbar.getChildCount(); i++){

            View view =toolbar.getChildAt(i);
            if(view instanceof TextView){
                title = view;
                break;
            }

        }

        return title;
    }

    /**
     * Unwraps the action bar's toolbar through the private fields mDecorToolbar and mToolbar. Any
     * failure, including a ClassCastException when the bar is not a WindowDecorActionBar, is
     * printed and gives null.
     */
    public static Toolbar getToolbar(ActionBar actionBar){
        try {
            Object dtb =
                    ReflectionUtils.readField((WindowDecorActionBar) actionBar,
                            "mDecorToolbar",
                            true,
                            true,
                            false);

            return  (androidx.appcompat.widget.Toolbar) ReflectionUtils.readField((DecorToolbar) dtb,
                    "mToolbar",
                    true,
                    true,
                    false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Adds the view's top to the tops of ancestors strictly between it and the first ancestor
     * whose id equals viewGroup's id. That ancestor's own top is not added. Example: view top 10
     * inside P (top 40) inside G with G's id matching gives 10 + 40 = 50. Returns -1 for a null or
     * parentless view.
     */
    public static int computeTopOffset(ViewGroup viewGroup, View view){

        if(view == null)
            return -1;

        int offset = view.getTop();

        if(view.getParent() == null)
            return -1;

        View parent = (View) view.getParent();

        // Ancestors are matched by id, not by identity, so another ancestor with the same id stops
        // the walk early.
        while(parent.getId() != viewGroup.getId()){

                offset += parent.getTop();
                parent = (View) parent.getParent();
                if(parent.getId() == viewGroup.getId())
                    break;
        }

        return offset;
    }

    public static int getRelativeTop(ViewGroup ancestor, View view){
        return computeTopOffset(ancestor, view);
    }

    /**
     * till is in milliseconds: the view is disabled, then enabled again once the delay ends.
     */
    public static void disableTemporarily(View view, int till){
        if(view == null)
            return;

        view.setEnabled(false);
        view.postDelayed(() -> view.setEnabled(true), till);
    }

    /**
     * The Pair holds the height first and the width second. On API 30 and up these are the current
     * window's bounds; below that they are the default display's width and height.
     */
    public static Pair getScreenSize(Context context){

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int screenHeight, screenWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics probablyGreaterBounds = wm.getCurrentWindowMetrics();

            screenWidth = probablyGreaterBounds.getBounds().width();
            screenHeight = probablyGreaterBounds.getBounds().height();
        } else {
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();
        }

        return  Pair.create(screenHeight,screenWidth);
    }

    /**
     * Pixel value of the dimension divided by density, truncated. Example: 48px at density 2.0
     * gives 24.
     */
    public static int dimenToDp(Context context, int dimen){
        float dim = context.getResources().getDimension(dimen);
        return (int) (dim/context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns false and registers nothing if the drawer is already open: the drawer at edgeGravity
     * when it is given, otherwise any drawer. Otherwise it opens the drawer and returns true, and
     * onOpened runs on the first open.
     */
    public static boolean openDrawerAndRun(final DrawerLayout drawerLayout, Integer edgeGravity, boolean animate, final Runnable onOpened){

        boolean mustOpen = edgeGravity != null ? !drawerLayout.isDrawerOpen(edgeGravity) :
                !drawerLayout.isOpen();

        if(!mustOpen)
            return false;

        DrawerLayout.DrawerListener listener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                if(onOpened != null)
                    onOpened.run();

                // The listener removes itself after the first open, so onOpened runs at most once
                // for each call.
                drawerLayout.removeDrawerListener(this);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        };

        drawerLayout.addDrawerListener(listener);

        if(edgeGravity != null)
            drawerLayout.openDrawer(edgeGravity, animate);
        else
            drawerLayout.open();

        return true;
    }

    /**
     * setTextSize(float) takes scaled-pixel units, so the pixel size is divided by density first.
     * Example: a 32px dimension at density 2.0 becomes 16, applied as 16sp.
     */
    public static void setTextSizeFromDimen(TextView textView, int textAppearance){
        Context cx = textView.getContext();
        int size = (int) cx.getResources().getDimensionPixelSize(textAppearance);
        float dp = size/cx.getResources().getDisplayMetrics().density;
        textView.setTextSize(dp);
    }

    public static void renderEntityTextDefault(TextView textView, Qcm.QcmEntity entity,String defaultEndPunctuation){
        renderEntityText(textView, entity, defaultEndPunctuation, -1);

    }

    /**
     * visibilityIfEmpty is applied only for an empty label. A null entity clears the text and
     * leaves visibility as it is.
     */
    public static void renderEntityText(TextView textView, Qcm.QcmEntity entity,String defaultEndPunctuation, int visibilityIfEmpty){
        if(textView == null)
            return;

        if(entity == null){
            textView.setText(null);
            return;
        }

        renderText(textView,
                entity.getLabel(),
                entity.getExtras().getString("quasatro_text_engine", "default"),
                defaultEndPunctuation,
                visibilityIfEmpty);

    }
    public static void renderText(TextView textView, String text, String textEngine, String defaultEndPunctuation, int visibilityIfEmpty){

        // Empty text changes the view only when visibilityIfEmpty is VISIBLE, INVISIBLE or GONE.
        // With -1, as renderEntityTextDefault passes, the view keeps its old text and visibility.
        if(TextUtils.isEmpty(text)) {
            if(visibilityIfEmpty == View.VISIBLE || visibilityIfEmpty == View.GONE || visibilityIfEmpty == View.INVISIBLE ){
                textView.setVisibility(visibilityIfEmpty);
                textView.setText("");
            }

            return;
        }


        // Engine names are matched case-sensitively. Any unlisted name takes the plain-text
        // default branch.
        switch (textEngine) {
            case "html":
                textView.setText(Html.fromHtml(text));
                return;
            case "LaTex":
            case "KaTex":
                // Unsupported math engines replace the text with a warning in the warning color at
                // 10sp, and these style changes stay on the view for later texts.
                textView.setText(Html.fromHtml("<b>The text engine</b> attached to this text interface is <b>not supported</b> by the current version of this app. Please look for an app update and come back to try again!"));
                textView.setTextColor(textView.getContext().getResources().getColor(ColorIds.warning));
                textView.setTextSize(10F);
                break;

            case "md":
                org.commonmark.node.Node node = org.commonmark.parser.Parser.builder().build().parse(text);
                String out = org.commonmark.renderer.html.HtmlRenderer.builder().build().render(node);

                // Strips the leading opening tag and the final </p> the renderer wraps around a
                // paragraph before Html.fromHtml sees it, for example "<p>Hi <em>x</em></p>"
                // becomes "Hi <em>x</em>". Inner paragraph tags of multi-paragraph output stay.
                if(out != null && out.startsWith("<p>"))
                    out = out.replaceAll("^(<p?[^>/]*>)|(</p>)$","");


                Spanned spanned = Html.fromHtml(out);
                textView.setText(spanned);
                textView.setLinksClickable(true);
                // Also turns plain web addresses in the text into links.
                textView.setAutoLinkMask(Linkify.WEB_URLS);
                break;
            default: {
                // With no punctuation given, the text is set unchanged. Otherwise
                // StringUtils2.ensureEndsWithPunctuation processes it first.
                text = defaultEndPunctuation != null  ?
                       StringUtils2.ensureEndsWithPunctuation(text, defaultEndPunctuation) :
                       text;
                textView.setText(text);
                break;
            }
        }
    }

    /**
     * Matches names case-insensitively through toUpperCase. Null or any unknown name gives
     * CENTER_CROP.
     */
    public static ImageView.ScaleType parseScaleType(String scaleName){
        if(scaleName == null)
            return ImageView.ScaleType.CENTER_CROP;

        switch (scaleName.toUpperCase()){
            case "FIT_CENTER":
                return ImageView.ScaleType.FIT_CENTER;
            case "FIT_START":
                return ImageView.ScaleType.FIT_START;
            case "FIT_END":
                return ImageView.ScaleType.FIT_END;
            case "FIT_XY":
                return ImageView.ScaleType.FIT_XY;
            case "CENTER":
                return ImageView.ScaleType.CENTER;
            case "CENTER_CROP":
                return ImageView.ScaleType.CENTER_CROP;
            case "CENTER_INSIDE":
                return ImageView.ScaleType.CENTER_INSIDE;
            case "MATRIX":
                return ImageView.ScaleType.MATRIX;
            default:
                return ImageView.ScaleType.CENTER_CROP;
        }
    }
}
