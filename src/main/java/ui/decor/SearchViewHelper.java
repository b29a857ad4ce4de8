package ui.decor;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import suggest.SuggestionAdapter;

/**
 * Shows, under a SearchView, the suggestions a provider finds for the typed text, and hands the
 * picked one back to the provider.
 */
public final class SearchViewHelper {

    private SearchViewHelper() {
    }

    /**
     * How the suggestion rows are laid out: the adapter, the cursor columns it reads, and what
     * fills the cursor.
     */
    public interface SearchConfig {
        SuggestionAdapter getAdapter();

        String[] getColumns();

        SuggestionFiller getCursorSource();
    }

    /**
     * Fills a cursor of the given columns (after "_id") with the suggestions of a query.
     */
    public interface SuggestionFiller {
        Cursor fill(String query, String[] columns);
    }

    /**
     * Finds the items of a query (search or loadResults, whichever the subclass implements),
     * gives the column values of each row, and is told of the picked item (onItemSelected or
     * applyResult). With no item, one placeholder row is shown, which cannot be picked.
     */
    public abstract static class AbstractSuggestionProvider implements SuggestionFiller {
        List items = new ArrayList();

        protected List loadResults(String query) {
            return search(query);
        }

        protected List search(String query) {
            return new ArrayList();
        }

        protected abstract Object[] loadRowValues(int position, List items, String query);

        protected boolean applyResult(Object item, int position) {
            return onItemSelected(item, position);
        }

        protected boolean onItemSelected(Object item, int position) {
            return false;
        }

        /**
         * Whether picking the row also puts its text in the search field.
         */
        public boolean isSelectable(String value) {
            return true;
        }

        /**
         * A divider row does nothing when picked.
         */
        public boolean isDivider(String value) {
            return false;
        }

        public boolean isEnabled(String value) {
            return true;
        }

        @Override
        public Cursor fill(String query, String[] columns) {
            List found = loadResults(query);
            List rows = found == null ? new ArrayList() : new ArrayList(found);
            String[] names = new String[columns.length + 1];
            names[0] = "_id";
            System.arraycopy(columns, 0, names, 1, columns.length);
            MatrixCursor cursor = new MatrixCursor(names);
            int count = rows.isEmpty() ? 1 : rows.size();
            for (int i = 0; i < count; i++) {
                Object[] values = loadRowValues(i, rows, query);
                Object[] row = new Object[names.length];
                row[0] = i;
                for (int c = 0; c < columns.length && values != null && c < values.length; c++)
                    row[c + 1] = values[c] == null ? null : String.valueOf(values[c]);
                cursor.addRow(row);
            }
            synchronized (this) {
                items = rows;
            }
            return cursor;
        }

        synchronized Object itemAt(int position) {
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }
    }

    static final ExecutorService SEARCHES = Executors.newSingleThreadExecutor();

    public static void attach(SearchView searchView, AbstractSuggestionProvider provider) {
        bind(searchView, provider);
    }

    public static void setupWithCallbacks(SearchView searchView, AbstractSuggestionProvider provider) {
        bind(searchView, provider);
    }

    /**
     * Searches on each change of the text, off the main thread, and shows the rows once found;
     * a search that a newer text overtook is not shown.
     */
    public static void bind(final SearchView searchView, final AbstractSuggestionProvider provider) {
        if (searchView == null || provider == null)
            return;
        Context context = searchView.getContext();
        final String[] columns;
        final SuggestionAdapter adapter;
        final SuggestionFiller filler;
        if (provider instanceof SearchConfig) {
            SearchConfig config = (SearchConfig) provider;
            columns = config.getColumns();
            adapter = config.getAdapter();
            filler = config.getCursorSource() != null ? config.getCursorSource() : provider;
        } else {
            columns = new String[]{"value"};
            adapter = new SuggestionAdapter(context, android.R.layout.simple_list_item_1, null, columns,
                    new int[]{android.R.id.text1}, 0);
            filler = provider;
        }
        searchView.setSuggestionsAdapter(adapter);
        final Handler main = new Handler(Looper.getMainLooper());
        final int[] generation = {0};
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String text) {
                final int current = ++generation[0];
                SEARCHES.execute(() -> {
                    Cursor cursor;
                    try {
                        cursor = filler.fill(text == null ? "" : text, columns);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        return;
                    }
                    main.post(() -> {
                        if (current == generation[0])
                            adapter.changeCursor(cursor);
                        else
                            cursor.close();
                    });
                });
                return true;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = adapter.getCursor();
                String value = null;
                if (cursor != null && cursor.moveToPosition(position) && cursor.getColumnCount() > 1)
                    value = cursor.getString(1);
                Object item = provider.itemAt(position);
                if (item == null || provider.isDivider(value))
                    return true;
                if (provider.isSelectable(value))
                    searchView.setQuery(value, false);
                provider.applyResult(item, position);
                return true;
            }
        });
    }
}
