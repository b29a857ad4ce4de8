package istat.android.base.interfaces;

/**
 * Stands in for istat.android.base's EntryGenerator: turns a resource uri into a cache entry name.
 */
public interface EntryGenerator {
    String onGenerateEntry(String uri);
}
