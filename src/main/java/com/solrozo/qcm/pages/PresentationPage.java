/*
 * Slide showing an image, a title and a message. Values set before the view exists are stored and
 * applied in onViewCreated.
 */
package com.solrozo.qcm.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.solrozo.qcm.R;

import istat.android.freedev.pagers.pages.Page;

public class PresentationPage extends Page {
    String  message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_page_presentation_slide);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the stored message and title, which may have been set before the view was
        // created.
        setMessage(message);
        setTitle(title);
        ((ImageView) findViewById(R.id.imageViewPicture)).setImageResource(getIcon());
    }

    /**
     * Always stores the message, but writes it to the view only once the view exists.
     */
    public void setMessage(String message) {
        this.message = message;
        if (getView() != null) {
            ((TextView) findViewById(R.id.textViewMessage)).setText(message);
        }
    }


    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        if (getView() != null) {
            ((TextView) findViewById(R.id.textViewTitle)).setText(title);
        }
    }
}
