/*
 * Splits a value with ValueSplitter and requires the wrapped condition to accept every trimmed
 * part; null fails.
 */
package app.css.validation;

import app.css.condition.Condition;
import app.css.values.ValueSplitter;

import java.util.List;

public class ListValueValidator implements Condition
{
	private final Condition condition;
	
	public ListValueValidator(Condition condition)
	{
		this.condition = condition;
	}
	
	@Override
	public boolean validate(String value)
	{
		if(value == null)
			return false;
		
		List<String> parts = ValueSplitter.split(value);
		// If the split yields no parts, the loop is skipped and the value passes.
		for(String part : parts)
		{
			if(!condition.validate(part.trim()))
				return false;
		}
		return true;
	}
}
