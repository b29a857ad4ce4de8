package com.android.quasatro.core.interfaces;

import com.android.quasatro.core.engines.QContentHandler;

public interface ContentSummaryHolder
{
    QContentHandler.ContentSummary getContentSummary();
}
