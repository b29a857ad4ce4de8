/*
 * Hands the binding of every text and image view in a suggestion row to two abstract methods, in
 * place of the default binding of SimpleCursorAdapter.
 */
package suggest;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Suggestion adapter whose subclass decides how each text and image column is shown.
 */
public abstract class ColumnSuggestionAdapter extends SuggestionAdapter {
    public ColumnSuggestionAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    public abstract void bindImageView(ImageView imageView, String value);

    public abstract void bindTextView(TextView textView, String value);

    /**
     * SimpleCursorAdapter calls this for an ImageView target, passing the column value as a
     * string.
     */
    @Override
    public void setViewImage(ImageView v, String value) {
        bindImageView(v, value);
    }

    @Override
    public void setViewText(TextView v, String text) {
        bindTextView(v, text);
    }
}
