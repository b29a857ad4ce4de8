package app.dialogs;

/**
 * The message dialog under the name some screens use; its factory methods are those of
 * MessageDialog.
 */
public class MessageDialogs extends MessageDialog {
}
