/*
 * Disposable that passes its Runnable to the superclass and runs it through onDisposed, which
 * casts the object it receives back to Runnable; execute is a separate overridable step for that
 * run.
 */
package disposables;

/**
 * A Disposable container that manages a Runnable action.
 */
final class RunnableDisposable extends ReferenceDisposable {
    RunnableDisposable( Runnable action ) {
        super( action );
    }

    @Override
    protected void onDisposed( Object action ) {
        execute( (Runnable) action );
    }

    protected void execute( Runnable action ) {
        action.run();
    }

    @Override
    public String toString() {
        return "RunnableDisposable(disposed=" + isDisposed() + ", " + get() + ")";
    }
}
