/*
 * Holds the ValidationError objects gathered for one form; hasErrors becomes true once addError
 * has been called.
 */
package app.form;

import java.util.ArrayList;
import java.util.List;

public final class ValidationReport {
    RequestSource form;
    List validators = new ArrayList();

    ValidationReport(RequestSource form) {
        this.form = form;
    }

    ValidationReport addError(ValidationError error) {
        validators.add(error);
        return this;
    }


    public boolean hasErrors() {
        return this.validators != null && !this.validators.isEmpty();
    }
}
