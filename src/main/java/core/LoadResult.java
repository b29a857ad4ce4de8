package core;

/**
 * What a loader produced.
 */
public class LoadResult {
}
