package modifiers;

import android.content.Intent;

import com.quasatro.core.io.QPackage;

/**
 * Changes the intent that opens a package in the editor; returning true stops the modifiers that
 * come after it.
 */
public interface IntentModifier {
    boolean apply(QPackage file, Intent intent);
}
