package callbacks;

import androidx.appcompat.widget.PopupMenu;

/**
 * Transforms a value on its way (a parsed list, a question); apply and transform name the same
 * step. A contributor can also add to the popup menu once it is shown.
 */
@FunctionalInterface
public interface SoundChangeListener<T> {
    T transform(T value);

    default T apply(T value) {
        return transform(value);
    }

    default void onPopupMenuShown(PopupMenu menu) {
    }

    /**
     * Told when a sound picker opens its audio dialog.
     */
    default void onAudioDialogCreated(app.editor.AudioEditDialog dialog) {
    }
}
