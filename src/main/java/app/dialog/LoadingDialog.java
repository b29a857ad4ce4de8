package app.dialog;

/**
 * The full-screen wait dialog: no title, a transparent window and only the loading layout. It also
 * hosts system pickers and permission requests, whose results reach its listeners.
 */
public class LoadingDialog extends MessageDialog {
}
