package common;

/**
 * A page told when it becomes the visible page of its host and when it stops being it. The
 * entered/enter and left/leave names reach onPageShown and onPageHidden.
 */
public interface ExerciseClickListener {
    default void onPageShown() {
    }

    default void onPageHidden() {
    }

    default void onPageEntered() {
        onPageShown();
    }

    default void onPageLeft() {
        onPageHidden();
    }

    default void onPageEnter() {
        onPageEntered();
    }

    default void onPageLeave() {
        onPageLeft();
    }
}
