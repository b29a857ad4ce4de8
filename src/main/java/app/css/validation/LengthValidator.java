/*
 * Checks a CSS length. The global keywords pass first; then the value must look like a length, a
 * unit or zero, and relative units pass only when allowed.
 */
package app.css.validation;

import app.css.condition.Condition;
import app.css.values.CssValueChecks;

public class LengthValidator implements Condition
{
	private final boolean allowRelative;

	public LengthValidator(boolean allowRelative)
	{
		this.allowRelative = allowRelative;
	}

	@Override
	public boolean validate(String value)
	{
		if(value == null)    
			return false;

		if("initial".equals(value) || "inherit".equals(value) || "unset".equals(value))
			return true;
		
		// Rejected only when all three tests fail; a unit counts here only if the value is not a
		// percentage.
		if(!(CssValueChecks.isLength(value)) 
			&& !(CssValueChecks.hasUnit(value) && !CssValueChecks.isPercent(value)) 
			&& !CssValueChecks.isZero(value))
			return false;
		if(CssValueChecks.isRelative(value) && !CssValueChecks.isZero(value) && !allowRelative)
			return false;

		return true;
	}

}
