package export;

/**
 * A task that writes an export in execute and calls complete() once the output is closed.
 */
public abstract class ExportTask extends tasks.Promise<Void> {

    protected void complete() {
        complete((Void) null);
    }
}
