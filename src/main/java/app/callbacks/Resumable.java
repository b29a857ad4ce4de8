package app.callbacks;

/**
 * A page told when its host resumes or pauses it.
 */
public interface Resumable {
    boolean isPageResumed();

    void onPageResumed();

    void onPagePaused();
}
