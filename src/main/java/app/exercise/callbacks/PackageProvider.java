package app.exercise.callbacks;

import com.quasatro.core.io.QPackage;

/**
 * Propose une instance de {@link QPackage}
 * à un client.
 */

public interface PackageProvider {
    /**
     * Has a single method, so a lambda can implement it.
     */
    QPackage getPackage();
}
