/*
 * Exposes a QContentHandler.ContentSummary for whatever content the implementer holds.
 */
package com.android.quasatro.core.interfaces;

import com.android.qmaker.core.engines.QContentHandler;

public interface ContentSummaryHolder
{
    QContentHandler.ContentSummary getContentSummary();
}
