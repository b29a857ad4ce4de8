package picker;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered ways of letting the user pick a file, by priority (a lower value comes first).
 * A picker is asked with the host (an Activity or a Fragment) that awaits the result under the
 * request code; the first one that opens stops the search.
 */
public final class FilePickers {
    static final List<Entry> entries = new ArrayList<>();

    private FilePickers() {
    }

    public interface FilePicker {
        boolean open(Object host, int requestCode);
    }

    public static void register(FilePicker picker, int priority) {
        if (picker == null)
            return;
        synchronized (entries) {
            int index = 0;
            while (index < entries.size() && entries.get(index).priority <= priority)
                index++;
            entries.add(index, new Entry(picker, priority));
        }
    }

    public static boolean open(Object host, int requestCode) {
        List<Entry> snapshot;
        synchronized (entries) {
            snapshot = new ArrayList<>(entries);
        }
        for (Entry entry : snapshot)
            if (entry.picker.open(host, requestCode))
                return true;
        return false;
    }

    static final class Entry {
        final FilePicker picker;
        final int priority;

        Entry(FilePicker picker, int priority) {
            this.picker = picker;
            this.priority = priority;
        }
    }
}
