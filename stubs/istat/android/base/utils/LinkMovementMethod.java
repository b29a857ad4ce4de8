package istat.android.base.utils;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Stands in for istat.android.base's LinkMovementMethod: a movement method that hands a touched link
 * (its text, its kind and its url) to a listener instead of opening it.
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

    public enum LinkType {
        PHONE, WEB_URL, EMAIL_ADDRESS, NONE
    }

    public interface OnTextViewClickMovementListener {
        void onLinkClicked(String linkText, LinkType linkType, String url);

        default void onLongClick(String linkText) {
        }
    }

    private final OnTextViewClickMovementListener listener;
    private final Context context;

    public LinkMovementMethod(OnTextViewClickMovementListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(widget, buffer, event);
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) return super.onTouchEvent(widget, buffer, event);
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
        if (spans.length == 0) return super.onTouchEvent(widget, buffer, event);
        URLSpan span = spans[0];
        String text = buffer.subSequence(buffer.getSpanStart(span), buffer.getSpanEnd(span)).toString();
        if (listener != null) listener.onLinkClicked(text, typeOf(span.getURL()), span.getURL());
        return true;
    }

    static LinkType typeOf(String url) {
        if (url == null) return LinkType.NONE;
        if (url.startsWith("tel:") || Patterns.PHONE.matcher(url).matches()) return LinkType.PHONE;
        if (url.startsWith("mailto:") || Patterns.EMAIL_ADDRESS.matcher(url).matches()) return LinkType.EMAIL_ADDRESS;
        if (url.contains("://") || Patterns.WEB_URL.matcher(url).matches()) return LinkType.WEB_URL;
        return LinkType.NONE;
    }
}
