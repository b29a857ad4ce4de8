/*
 * Records one failed field: its name and value, fixed at construction, a view a caller may set
 * later, and the rules it broke. It also declares a runtime exception that carries only a message.
 */
package app.form;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules a form field failed, with its value and the view that shows it.
 */
public class ValidationError {
    public final String name;
    public final Object value;
    public View view;
    final List<FormValidator.ValidationRule> rules = new ArrayList<>();

    public ValidationError(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public ValidationError addRule(FormValidator.ValidationRule rule) {
        // Rules are compared with equals, so a repeated rule is ignored and the order of first
        // addition is kept; returns this so calls can chain.
        if (!rules.contains(rule))
            rules.add(rule);
        return this;
    }

    public List<FormValidator.ValidationRule> getRules() {
        return rules;
    }

    public static class UnsupportedViewException extends RuntimeException {
        public UnsupportedViewException(String message) {
            super(message);
        }
    }
}
