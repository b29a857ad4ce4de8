package suggest;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Adapter of the suggestion rows of a SearchView: each column of the cursor goes to one view of
 * the row layout.
 */
public class SuggestionAdapter extends SimpleCursorAdapter {
    public SuggestionAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }
}
