/*
 * Accepts a value only when it is a member of the shared CssKeywords.keywords collection.
 */
package app.css.validation;

import app.css.CssKeywords;
import app.css.condition.Condition;

public class KeywordValidator implements Condition
{
	public KeywordValidator()
	{
	}

	@Override
	public boolean validate(String value)
	{
		return CssKeywords.keywords.contains(value);
	}


}
