/*
 * Search handler over QPackage that builds cursor rows from package titles; both query listeners
 * return false.
 */
package com.solrozo.qcm.utils;

import android.content.Context;

import com.android.qmaker.core.uis.utils.SearchHelper;
import com.solrozo.qcm.R;
import com.quasatro.core.io.QPackage;

import java.util.List;

public abstract class QPSearchHandler extends SearchHelper.AbstractSearchHandler<QPackage> {

    private final Context context;

    public QPSearchHandler(Context context) {
        this.context = context;
    }

    @Override
    protected Object[] onCreateCursorContent(int i, List<QPackage> results, String query) {
        // A null or empty result list yields a single row holding the localized no-result message
        // followed by "...", whatever the index i.
        if (results == null || results.isEmpty())
            return new Object[]{context.getString(R.string.message_error_search_no_result_found) + "..."};
        else
            return new Object[]{results.get(i).getSummary().getTitle()};
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
}
