/*
 * Callback contract that is told of each selected item and exposes the current selection as a set.
 */
package app.events;

import app.selection.SelectableItem;

import java.util.Set;

public interface SelectionListener {
    void onSelect(SelectableItem subject);

    Set getSelection();
}
