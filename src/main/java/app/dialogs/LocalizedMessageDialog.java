package app.dialogs;

/**
 * The message dialog that onboardings open with texts already read from the app's resources;
 * its factory methods are those of MessageDialog.
 */
public class LocalizedMessageDialog extends MessageDialog {
}
