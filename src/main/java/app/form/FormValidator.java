/*
 * Runs per-field rules over a form's values and collects failures into a ValidationReport that is
 * returned to the caller. Rules live in a map from field name to a list, filled by addRule or
 * replaced by setRules, and run in list order for each key the form exposes. Listener callbacks
 * are posted to a main-thread Handler, so they may still be pending when the report is returned.
 */
package app.form;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.List;

public class FormValidator {
    /**
     * Maps a field name to a List of ValidationRule; the raw types mean the casts in validate and
     * addRule rely on only such lists being stored.
     */
    HashMap rules = new HashMap<>();
    ValidationListener listener;


    public static abstract class ValidationRule {

        final String breakKey = "breakValidationIfError";
        final String errorKey = "errorMessage";
        /**
         * Stays false unless a subclass's setBreakOnError sets it; RegexRule reads it back through
         * shouldBreak.
         */
        boolean breakOnError = false;

        public abstract String getMessage();


        public abstract void setBreakOnError(boolean break_);

        public abstract boolean shouldBreak();


        public boolean hasMessage() {
            // TextUtils.isEmpty treats null as empty, so a null message also counts as no message.
            return !TextUtils.isEmpty(getMessage());
        }

        protected abstract boolean check(RequestSource source, String key, Object value);

        public final boolean runCheck(RequestSource source, String key, Object value) {
            return check(source, key, value);
        }
    }

    public static interface ValidationListener {
        void onFailure(RequestSource form, String name, Object form_val, View view, ValidationRule rule, boolean errorAborts);

        void onStart(RequestSource form, View view);

        void onFinish(RequestSource form, View view, ValidationReport report);
    }


    /**
     * A null argument empties the current map; otherwise the given map itself becomes the rule
     * store, so later addRule calls write into it.
     */
    public final void setRules(HashMap rules) {
        if (rules == null) {
            this.rules.clear();
            return;
        }
        this.rules = rules;
    }

    public void onValidationFinished( UserRequest.Result result) {

    }



    /**
     * Bound to the main looper so listener callbacks run on the UI thread whatever thread validate
     * runs on.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    private void notifyFailure(final RequestSource form, final String name, final Object form_val, final View view, final ValidationRule error, final boolean errorAborts) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(form, name, form_val, view, error, errorAborts);
            }
        });
    }

    final public FormValidator setListener(ValidationListener listener) {
        this.listener = listener;
        return this;
    }

    private void validate(final RequestSource form, ValidationReport result, View view) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(form, view);
                }
            });
        }
        Object form_val;
        // Only keys present in the form are checked; rules for a name the form lacks never run.
        for (String name : form.keySet()) {
            List rules = (List) this.rules.get(name);
            form_val = form.get(name);
            // One ValidationError per field gathers every rule that failed for it.
            ValidationError error = null;
            if (rules != null) {
                for (ValidationRule r : (List<ValidationRule>) rules) {
                    boolean noErrors = r.runCheck(form, name, form_val);
                    if (!noErrors) {
                        if (error == null)
                            error = new ValidationError(name, form_val);
                        if (view != null) {
                            // The field's view is looked up by a tag equal to the field name; with
                            // no view given it is not assigned.
                            error.view = view.findViewWithTag(name);
                        }
                        error.addRule(r);
                        result.addError(error);
                        if (listener != null) notifyFailure(form, name, form_val, error.view, r, r.shouldBreak());
                        // A failing rule whose shouldBreak is true skips that field's remaining
                        // rules, and the next field still runs: with rules [A breaking, B] and A
                        // failing, B is never checked.
                        if (r.shouldBreak()) break;
                    }
                }

            }
            if (error != null)result.addError(error);
        }
        if (listener != null){
            // Posted after any onFailure tasks on the same Handler, so onFinish runs last.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    listener.onFinish(form, view, result);
                }
            });

        }

    }




    /**
     * A rule passed by the field's value, as text, when it matches the whole regular expression;
     * a missing value fails it.
     */
    public static class RegexRule extends ValidationRule {
        final String regex;
        final String message;

        public RegexRule(String regex, String message) {
            this.regex = regex;
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public void setBreakOnError(boolean break_) {
            breakOnError = break_;
        }

        @Override
        public boolean shouldBreak() {
            return breakOnError;
        }

        @Override
        protected boolean check(RequestSource source, String key, Object value) {
            // String.matches needs the whole text to match: with regex \d+ the Integer 42 becomes
            // "42" and passes, while "42a" fails.
            return value != null && String.valueOf(value).matches(regex);
        }
    }

    /**
     * Appends a rule to the field's list.
     */
    public final FormValidator addRule(String name, ValidationRule rule) {
        // The list is created on first use, so a name's rules run in the order they were added.
        List list = (List) rules.get(name);
        if (list == null) {
            list = new java.util.ArrayList();
            rules.put(name, list);
        }
        list.add(rule);
        return this;
    }

    public final FormValidator addRule(String name, String regex, String message) {
        return addRule(name, new RegexRule(regex, message));
    }

    public final ValidationReport validate(RequestSource form, View view) {
        return validateForm(form, view);
    }

    final public ValidationReport validateForm(final RequestSource form, View view) {
        // The report is created before the rule loop and returned as soon as it ends.
        ValidationReport result = new ValidationReport(form);
        validate(form, result, view);
        return result;
    }
}
