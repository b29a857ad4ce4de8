/*
 * Renders any plain String passed to setText as HTML through Html.fromHtml and passes other
 * CharSequence values, such as already styled text, through unchanged; the constructor installs a
 * LinkMovementMethod so links in the shown text can be tapped.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HTMLTextView extends AppCompatTextView {
    public HTMLTextView(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);
        setupLinkMovement();
    }

    private void setupLinkMovement() {
        setMovementMethod(new LinkMovementMethod());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        if (text instanceof String)
            super.setText(Html.fromHtml(text.toString()), type);
        else
            super.setText(text, type);
    }
}
