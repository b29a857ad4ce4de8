/*
 * Records the outcome of processing a batch. Every item is kept in insertion order, and failed
 * items also have their error stored in a sparse array under their position. The builder appends
 * items one at a time, and the getters derive success and failure views from those two structures.
 */
package app.events2;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class BatchResult {
    /**
     * Keys are positions in items, so each error stays linked to exactly one item.
     */
    final SparseArray errorsByIndex = new SparseArray();
    List items = new ArrayList();

    public static class BatchResultBuilder {
        BatchResult result = new BatchResult();

        public BatchResult build() {
            return this.result;
        }

        public BatchResultBuilder addFailure(Object item, Throwable error) {
            this.result.items.add(item);
            // The index is read after the add, so the third item added is stored at size 3 minus
            // 1, which is 2.
            this.result.errorsByIndex.put(this.result.items.size() - 1, error);
            return this;
        }

        public BatchResultBuilder addItem(Object item) {
            this.result.items.add(item);
            return this;
        }

        public BatchResultBuilder addSuccess(Object item) {
            return addItem(item);
        }

        public BatchResultBuilder addError(Object item, Throwable error) {
            return addFailure(item, error);
        }
    }

    BatchResult() {
    }

    public int getSize() {
        List list = this.items;
        return list != null ? list.size() : 0;
    }

    public int getErrorCount() {
        return this.errorsByIndex.size();
    }

    /**
     * SparseArray keeps its keys sorted, so failed items come back in insertion order.
     */
    public List getFailedItems() {
        List results = new ArrayList();
        for (int index = 0; index < this.errorsByIndex.size(); index++) {
            results.add(this.items.get(this.errorsByIndex.keyAt(index)));
        }
        return results;
    }

    /**
     * The items that carry no error, in insertion order.
     */
    public List getSuccesses() {
        List results = new ArrayList();
        for (int index = 0; index < this.items.size(); index++) {
            // indexOfKey returns a negative value when no error was recorded at this position.
            if (this.errorsByIndex.indexOfKey(index) < 0)
                results.add(this.items.get(index));
        }
        return results;
    }

    public int getSuccessCount() {
        // For example, 5 items with 2 errors gives 3.
        return getSize() - getErrorCount();
    }

    public boolean hasErrors() {
        return this.errorsByIndex.size() > 0;
    }
}
