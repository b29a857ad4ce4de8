/*
 * Accepts the global keywords, then only percentages. A nonzero value that CssValueChecks calls
 * relative fails unless allowRelative was set, and null fails.
 */
package app.css.validation;

import app.css.condition.Condition;
import app.css.values.CssValueChecks;

public class PercentValidator implements Condition
{

	private final boolean allowRelative;

	public PercentValidator(boolean allowRelative)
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

        if(!CssValueChecks.isPercent(value))
            return false;

		// A value that isZero reports as zero passes even when relative values are barred.
		if(CssValueChecks.isRelative(value) && !CssValueChecks.isZero(value) && !allowRelative)
			return false;
		
		return true;
	}
	
    
}
