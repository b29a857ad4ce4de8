/*
 * Supplies search suggestion rows that show package titles; no row can be selected or act as a
 * divider.
 */
package com.solrozo.qcm.utils;

import android.content.Context;

import app.resid.ResourceIds;
import ui.decor.SearchViewHelper;

import com.quasatro.core.io.QPackage;

import java.util.List;

public abstract class PackageTitleAdapter extends SearchViewHelper.AbstractSuggestionProvider {
    private final Context context;

    public PackageTitleAdapter(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSelectable(String value) {
        return false;
    }

    @Override
    public boolean isDivider(String value) {
        return false;
    }

    /**
     * Each row shows the title of the package at position. A null or empty list yields a single
     * row with the placeholder text followed by "...".
     */
    @Override
    protected Object[] loadRowValues(int position, List items, String query) {
        return items != null && !items.isEmpty() ? new Object[]{((QPackage) items.get(position)).getSummary().getTitle()} : new Object[]{this.context.getString(ResourceIds.suggestionPlaceholder) + "..."};
    }
}
