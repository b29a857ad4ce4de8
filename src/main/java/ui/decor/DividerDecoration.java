package ui.decor;

import android.content.Context;

/**
 * The divider decoration under the name some lists use.
 */
public class DividerDecoration extends DividerItemDecoration {
    public DividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    public DividerDecoration(Context context, int drawableRes, int orientation) {
        super(context, drawableRes, orientation);
    }
}
