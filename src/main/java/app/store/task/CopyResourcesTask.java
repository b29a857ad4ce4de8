/*
 * Copies a list of package entries into a destination QPackage in the background and reports each
 * entry's success or failure in a BatchResult. The arguments are read by position: the entry list,
 * the destination package, and an optional commit flag. Each entry's stream is written to the
 * entry with the same absolute path in the destination's resource section, and the changes are
 * committed once, after the loop, when the flag is set.
 */
package app.store.task;

import android.util.Log;

import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import background.BackgroundTask;
import app.events2.BatchResult;
import promise.Promise;

public class CopyResourcesTask extends BackgroundTask<BatchResult> {

    @Override
    protected BatchResult execute(Promise.TaskContext ctx) throws IOException {
        BatchResult.BatchResultBuilder builder = new BatchResult.BatchResultBuilder();
        List<QPackage.Section.Entry> entries = (List<QPackage.Section.Entry>) ctx.get(0);
        QPackage dst = (QPackage) ctx.get(1);
        boolean commit = ctx.has(2) && ctx.getBoolean(2);

        // A null or empty list skips both the copying and the commit, and returns an empty result.
        if (entries != null && !entries.isEmpty()) {
            for (QPackage.Section.Entry entry : entries) {
                try {
                    Log.d("CopyResourceProcess", entry.getAbsolutePath());
                    try (InputStream in = entry.openInputStream()) {
                        if (in != null) {
                            QPackage.Section.Entry dstEntry = dst.getResource().getEntry(entry.getAbsolutePath());
                            dstEntry.writeStream(in);
                        }
                    }
                    // An entry whose stream opens as null is still counted as a success. A failure
                    // is recorded for that entry only, and the loop goes on to the next one.
                    builder.addItem(entry);
                } catch (Exception e) {
                    e.printStackTrace();
                    builder.addFailure(entry, e);
                }
            }
            if (commit) {
                dst.getSystem().commitChanges(dst);
            }
        }

        return builder.build();
    }
}
