package widget;

/**
 * Told when a two-sided switch moves: left is the "off" side, right the "on" side.
 */
public interface SlideListener {

    default void onSlideLeft() {
        onStateOff();
    }

    default void onSlideRight() {
        onStateOn();
    }

    default void onStateOff() {
    }

    default void onStateOn() {
    }
}
