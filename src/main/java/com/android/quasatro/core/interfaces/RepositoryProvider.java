/*
 * Looks up a repository by entity class, its type inferred at the call site.
 */
package com.android.quasatro.core.interfaces;

public interface RepositoryProvider {
    <T extends Repository<Y>, Y> T get(Class<Y> type);
}
