package app.events2;

import android.content.Context;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import istat.android.base.utils.LinkMovementMethod;

/**
 * Movement method that hands a touched link (its text, its kind and its url) to a
 * LinkClickListener instead of opening it. A touch held past the long-press timeout goes to
 * onLongClick instead.
 */
public class LinkHandler extends LinkMovementMethod {

    public enum LinkInfo {
        PHONE, WEB_URL, EMAIL_ADDRESS, NONE
    }

    public interface LinkClickListener {
        void onLinkClicked(String linkText, LinkInfo linkInfo, String url);

        default void onLongClick(String url) {
        }
    }

    /**
     * The kind of a link under the name some dialogs use.
     */
    public enum Link {
        PHONE, WEB_URL, EMAIL_ADDRESS, NONE
    }

    /**
     * A LinkClickListener that receives the kind of link as a Link.
     */
    public interface Listener extends LinkClickListener {
        void onLinkClicked(String linkText, Link link, String url);

        @Override
        default void onLinkClicked(String linkText, LinkInfo linkInfo, String url) {
            onLinkClicked(linkText, Link.valueOf(linkInfo.name()), url);
        }
    }

    private final LinkClickListener listener;
    private boolean longPress;

    public LinkHandler(LinkClickListener listener) {
        this(listener, null);
    }

    public LinkHandler(LinkClickListener listener, Context context) {
        this(listener, context, new LinkHandler[1]);
    }

    private LinkHandler(LinkClickListener listener, Context context, LinkHandler[] self) {
        super((text, type, url) -> self[0].dispatch(text, type, url), context);
        self[0] = this;
        this.listener = listener;
    }

    private void dispatch(String text, LinkType type, String url) {
        if (listener == null)
            return;
        if (longPress)
            listener.onLongClick(url);
        else
            listener.onLinkClicked(text, LinkInfo.valueOf(type.name()), url);
    }

    public LinkClickListener getListener() {
        return listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP)
            longPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
        return super.onTouchEvent(widget, buffer, event);
    }
}
