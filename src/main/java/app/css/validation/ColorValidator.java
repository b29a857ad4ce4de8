package app.css.validation;

import app.color.ColorParser;
import app.css.condition.Condition;

public class ColorValidator implements Condition
{

	public ColorValidator()
	{
	}

	@Override
	public boolean validate(String value)
	{
		// Accepts exactly the inputs the color parser can turn into a color.
		return ColorParser.parse(value) != null;

        // if we can create a color from it then it is valid.
	}

}
