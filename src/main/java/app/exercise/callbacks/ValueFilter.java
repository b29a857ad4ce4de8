package app.exercise.callbacks;

/**
 * Détermine si une clé est une clé qu'on veut vraiment.
 */

public interface ValueFilter {
    /**
     * Return true to keep the key and false to skip it.
     */
    boolean isValidKey(String key);
}
