package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.quasatro.core.uis.views.QuasatroViewUtils;

/**
 * The view helpers of QuasatroViewUtils under the names the proposition views use.
 */
public abstract class ViewTools {

    /**
     * A linear layout manager that drops a layout pass failing on stale adapter positions.
     */
    public static LinearLayoutManager createPatchedLinearLayoutManager(Context context) {
        return QuasatroViewUtils.createSafeLinearLayoutManager(context);
    }

    public static LinearLayoutManager createPatchedGridLayoutManager(Context context, int spanCount) {
        return QuasatroViewUtils.createSafeGridLayoutManager(context, spanCount);
    }

    /**
     * Top of the view measured from the top of the given ancestor.
     */
    public static int findTopRelativeToParent(ViewGroup parent, View view) {
        return QuasatroViewUtils.computeTopOffset(parent, view);
    }

    public static void setTextSize(TextView textView, int dimenRes) {
        QuasatroViewUtils.setTextSizeFromDimen(textView, dimenRes);
    }
}
