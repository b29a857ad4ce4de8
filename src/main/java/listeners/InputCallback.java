package listeners;

import app.callback.Callback2;

/**
 * Receives the text typed into an input dialog.
 */
public interface InputCallback extends Callback2<Object> {
}
