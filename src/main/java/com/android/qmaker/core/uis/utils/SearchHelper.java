/*
 * Wires a SearchView to a live suggestion list: each query change of two or more characters starts
 * a background SearchThread that asks a CursorFiller to fill a MatrixCursor, then swaps that
 * cursor into the suggestions adapter on the UI thread. A newer keystroke interrupts the previous
 * thread, whose running flag then keeps its stale cursor and results from being applied.
 * AbstractSearchHandler packages filling, row building and suggestion handling into one object,
 * keeping its last results so a suggestion position can be mapped back to an item. The makeAlive
 * overloads all funnel into the six-argument version.
 */
package com.android.qmaker.core.uis.utils;

import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchView.OnQueryTextListener;
import androidx.appcompat.widget.SearchView.OnSuggestionListener;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.android.qmaker.core.R;

import istat.android.base.tools.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchHelper {
    public static void makeAlive(SearchView searchView, SearchHandler handler) {
        makeAlive(searchView, handler, handler, handler);
    }

    public static <T extends CursorDescriptor & OnSuggestionListener & OnQueryTextListener> void fullMakeAlive(SearchView searchView, T descriptor) {
        makeAlive(searchView, descriptor.getCursorFiller(), descriptor.getCursorAdapter(), descriptor.getCursorColumns(), descriptor, descriptor);
    }

    public static void makeAlive(SearchView searchView, SearchHelper.CursorFiller filler, OnSuggestionListener suggestionListener, OnQueryTextListener queryTextListener) {
        String[] searchViewColumns = new String[]{"name"};
        int[] viewMapping = new int[]{android.R.id.text1};
        // The default adapter shows a single "name" column in text1, so the filler must add rows
        // of an id followed by one name value.
        CursorAdapter mAdapter = new SimpleCursorAdapter(searchView.getContext(), R.layout.layout_simple_text_item, null, searchViewColumns, viewMapping, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        makeAlive(searchView, filler, mAdapter, searchViewColumns, suggestionListener, queryTextListener);
    }

    public static void makeAlive(SearchView searchView, CursorDescriptor descriptor, OnSuggestionListener suggestionListener, OnQueryTextListener queryTextListener) {
        makeAlive(searchView, descriptor.getCursorFiller(), descriptor.getCursorAdapter(), descriptor.getCursorColumns(), suggestionListener, queryTextListener);
    }

    public static void makeAlive(final SearchView searchView, final CursorFiller cursorFiller, final CursorAdapter cursorAdapter, final String[] cursorColumns, final OnSuggestionListener
            onSuggestionListener, final OnQueryTextListener onQueryTextListener) {

        searchView.setSuggestionsAdapter(cursorAdapter);
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnSuggestionListener(new OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                if (onSuggestionListener != null)
                    onSuggestionListener.onSuggestionSelect(position);

                // Returning true marks the event as handled, so SearchView skips its own default
                // handling whatever the wrapped listener returns.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                if (onSuggestionListener != null)
                    onSuggestionListener.onSuggestionClick(position);

                return true;
            }
        });
        searchView.setOnQueryTextListener(new OnQueryTextListener() {
            // The last started search, kept across keystrokes so it can be interrupted when the
            // text changes again.
            Thread searchThread;

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (onQueryTextListener != null)
                    return onQueryTextListener.onQueryTextSubmit(query);

                return false;
            }


            @Override
            public boolean onQueryTextChange(String newText) {
                if (searchThread != null)
                    searchThread.interrupt();
                // Queries shorter than two characters, such as "a", clear the suggestions; "ab"
                // starts a new search.
                if (!TextUtils.isEmpty(newText) && newText.length() >= 2) {
                    List<String> columns = new ArrayList<>();
                    // CursorAdapter needs an _id column, so it leads the caller's columns; with
                    // the default adapter the cursor has the columns _id and name.
                    columns.add("_id");
                    for (String column : cursorColumns) {
                        columns.add(column);
                    }
                    MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[columns.size()]));
                    searchThread = new SearchThread(searchView, cursorFiller, cursorAdapter, cursor, newText);
                    searchThread.start();
                } else {
                    cursorAdapter.changeCursor(null);
                }
                if (onQueryTextListener != null)
                    return onQueryTextListener.onQueryTextChange(newText);

                return false;
            }
        });
    }

    public static interface CursorFiller {
        void onFillCursor(MatrixCursor cursor, String query);
    }

    public static interface CursorDescriptor {
        String[] getCursorColumns();

        CursorFiller getCursorFiller();

        CursorAdapter getCursorAdapter();
    }


    public static interface SearchHandler extends CursorFiller, OnQueryTextListener, OnSuggestionListener {

    }

    public static abstract class AbstractSearchHandler<T> implements SearchHandler {
        /**
         * Results of the latest accepted search, written only on the main thread and indexed by
         * suggestion position.
         */
        List<T> searchResult;

        @Override
        public boolean onSuggestionSelect(int position) {
            // The position is used directly as an index into the last results, which lines up
            // because onFillCursor adds rows in list order.
            if (searchResult != null && !searchResult.isEmpty())
                return onSuggestionSelect(searchResult.get(position), position);

            return false;
        }

        protected boolean onSuggestionSelect(T item, int position) {
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            if (searchResult != null && !searchResult.isEmpty())
                return onSuggestionClick(searchResult.get(position), position);

            return false;
        }

        @Override
        public final void onFillCursor(MatrixCursor cursor, String query) {
            final List<T> result = onSearch(query);
            // An empty or null result still yields one row, built for position 0, so
            // onCreateCursorContent must cope with an empty or null list.
            if (result != null && !result.isEmpty())
                for (int i = 0; i < result.size(); i++)
                    cursor.addRow(createData(i, result, query));
            else
                cursor.addRow(createData(0, result, query));
            // Captured here because the posted runnable runs on the main thread; results from a
            // superseded SearchThread are dropped, while a filler called from any other thread
            // always applies them.
            final Thread thread = Thread.currentThread();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!(thread instanceof SearchThread) || ((SearchThread) thread).running)
                        searchResult = result;
                }
            });
        }

        /**
         * A row starts with the position, which fills the _id column, followed by the subclass's
         * content values; null or empty content gives a row with only the id.
         */
        protected Iterable<Object> createData(int position, List<T> searchResult, String query) {
            List<Object> objects = new ArrayList<>();
            objects.add(position);
            Object[] content = onCreateCursorContent(position, searchResult, query);
            if (content != null && content.length > 0) {
                objects.addAll(Arrays.asList(content));
            }
            return objects;
        }

        protected abstract boolean onSuggestionClick(T t, int position);

        protected abstract Object[] onCreateCursorContent(int position, List<T> suggestions, String query);

        protected abstract List<T> onSearch(String query);


    }

    static class SearchThread extends Thread {
        final MatrixCursor cursor;
        final CursorFiller cursorFiller;
        final CursorAdapter mAdapter;
        final String query;
        final SearchView searchView;
        /**
         * True from start until interrupt; volatile because it is set on the UI thread and read on
         * this worker and in posted runnables.
         */
        volatile boolean running = false;

        public SearchThread(SearchView searchView, CursorFiller cursorFiller, CursorAdapter mAdapter, MatrixCursor cursor, String query) {
            this.cursor = cursor;
            this.cursorFiller = cursorFiller;
            this.mAdapter = mAdapter;
            this.query = query;
            this.searchView = searchView;
        }

        @Override
        public void run() {
            // Runs the filler on this worker thread, so the filler must not touch views directly.
            cursorFiller.onFillCursor(cursor, query);
            if (isAlive() && !isInterrupted() && running) {
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because a newer keystroke may have
                        // interrupted this search after the post.
                        if (running)
                            mAdapter.changeCursor(cursor);
                    }
                });
            }
        }

        @Override
        public void interrupt() {
            this.running = false;
            super.interrupt();
        }

        @Override
        public synchronized void start() {
            // Set before the thread begins so that run never sees a stale false.
            this.running = true;
            super.start();
        }
    }
}
