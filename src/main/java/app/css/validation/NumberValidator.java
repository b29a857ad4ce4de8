package app.css.validation;

import app.css.condition.Condition;
import app.css.values.CssValueChecks;

/**
 * Accepts a plain number or a CSS-wide keyword. Relative values other than zero are refused unless
 * allowRelative is set.
 */
public class NumberValidator implements Condition
{
    private final boolean allowRelative;

    public NumberValidator(boolean allowRelative)
    {
        this.allowRelative = allowRelative;
    }

    /**
     * The keywords are accepted before the number check runs.
     */
    @Override
    public boolean validate(String value)
    {
        // null is never valid
        if(value == null)
            return false;

        // initial, inherit, unset are always valid (in theory)
        if("initial".equals(value) || "inherit".equals(value) || "unset".equals(value))
            return true;

        // check in the correct form.
        if(!(CssValueChecks.isNumber(value)))
            return false;

        // check if relative and is allowed
        if(CssValueChecks.isRelative(value) && !CssValueChecks.isZero(value) && !allowRelative)
            return false;

        return true;
    }
}
