/*
 * Declares an empty class with no fields or methods.
 */
package com.android.qmaker.core.uis.dialogs;

public class SelectionCheckDialog {

}
