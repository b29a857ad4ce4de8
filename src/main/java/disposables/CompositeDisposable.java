package disposables;

import java.util.ArrayList;
import java.util.List;

import exceptions.CompositeException;
import exceptions.Exceptions;
import internal.DisposableContainer;
import util.ExceptionHelper;
import util.ObjectSet;

/**
 * A disposable container that can hold onto multiple other disposables.
 */
public final class CompositeDisposable implements Disposable, DisposableContainer {
    ObjectSet resources;

    /**
     * Volatile so the unsynchronized fast-path checks see a disposal done under the lock by
     * another thread.
     */
    volatile boolean disposed;

    /**
     * Removes and disposes the given disposable if it is part of this {@link CompositeDisposable}.
     *
     * @param disposable the disposable to remove and dispose, not {@code null}
     * @return {@code true} if the disposable was removed successfully (i.e., it was in this {@link CompositeDisposable})
     * @throws NullPointerException if {@code disposable} is {@code null}
     */
    @Override
    public boolean remove(Disposable disposable) {
        // contains already takes the disposable out of the set, so only a held one is disposed.
        if (contains(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    /**
     * Adds a disposable to this container or disposes it if the container has been disposed.
     *
     * @param disposable the disposable to add, not {@code null}
     * @return {@code true} if the {@code disposable} was successfully added before disposal
     * @throws NullPointerException if {@code disposable} is {@code null}
     */
    @Override
    public boolean add(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "d is null");
        // The unlocked check skips the lock once disposed; the second check under the lock settles
        // a race with dispose.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    ObjectSet set = resources;
                    // The set is created lazily and stays null until the first add.
                    if (set == null) {
                        set = new ObjectSet();
                        resources = set;
                    }
                    set.add(disposable);
                    return true;
                }
            }
        }
        // A container that is already disposed disposes the argument at once, so nothing added
        // late is left undisposed.
        disposable.dispose();
        return false;
    }

    /**
     * Removes the given disposable from this container without disposing it.
     * <p>The method is thread-safe.
     *
     * @param d the disposable to remove
     * @return {@code true} if the {@code Disposable} was found and removed from this {@link CompositeDisposable}
     * @throws NullPointerException if {@code disposable} is {@code null}
     */
    @Override
    public boolean contains(Disposable d) {
        ObjectHelper.requireNonNull(d, "Disposable item is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            ObjectSet set = resources;
            // A hit also removes d from the set, so a true result means the container no longer
            // holds it.
            if (set != null && set.remove(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disposes every disposable in the given set.
     *
     * @param resources the collection to dispose
     */
    void disposeAll(ObjectSet resources) {
        if (resources == null) {
            return;
        }
        List errors = null;
        // The instanceof test skips null slots and anything that is not a Disposable.
        for (Object o : resources.keys()) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable) o).dispose();
                } catch (Throwable ex) {
                    // Errors that get past throwIfFatal are collected so the remaining items are
                    // still disposed.
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            // A single error is rethrown on its own, and several are thrown together as a
            // CompositeException.
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow((Throwable) errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    /**
     * Dispose all contained disposables.
     */
    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        ObjectSet set;
        synchronized (this) {
            if (disposed) {
                return;
            }

            // The flag and the set are swapped under the lock, so only one caller ever gets the
            // set to dispose.
            disposed = true;
            set = resources;
            resources = null;
        }

        // Disposal runs outside the lock, so the items' dispose calls never run while this monitor
        // is held.
        disposeAll(set);
    }

    /**
     * Returns true if this resource has been disposed.
     *
     * @return true if this resource has been disposed
     */
    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
