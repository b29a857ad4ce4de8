package com.android.qmaker.core.utils;

import android.content.Context;

import app.io.ZipContentIoInterface;

/**
 * Reads and writes packages behind content URIs through the ContentResolver.
 */
public class ContentRIoInterface extends ZipContentIoInterface {

    public ContentRIoInterface(Context context) {
        super(context);
    }
}
