package disposables;

import functions.Functions;
import functions.ObjectHelper;
import internal.EmptyDisposable;

/**
 * Factory methods for {@link Disposable} instances.
 */
public abstract class Disposables {

  /**
   * Returns a {@link Disposable} which does nothing.
   *
   * @return a disposable that does nothing
   */
  public static Disposable disposed() {
    // Returns one shared instance on every call.
    return EmptyDisposable.INSTANCE;
  }

  /**
   * Construct a Disposable by wrapping a Runnable that is
   * run when the Disposable is disposed.
   *
   * @param run the Runnable that will be used to dispose the resource
   *
   * @return a Disposable instance wrapping run
   * @throws NullPointerException if run is null
   */
  public static Disposable fromRunnable(Runnable run) {
    ObjectHelper.requireNonNull(run, "run is null");

    // The runnable runs when the returned Disposable is disposed.
    return new RunnableDisposable(run);
  }

  /**
   * Returns an empty {@link Disposable} that does nothing.
   * @return an empty {@link Disposable} that does nothing
   */
  public static Disposable empty() {
    // A new instance is created on each call, unlike disposed(), and disposing it runs a no-op.
    return fromRunnable(Functions.EMPTY_RUNNABLE);
  }
}
