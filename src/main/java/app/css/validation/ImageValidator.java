/*
 * Accepts a value only when ImageUrlParser, called with false, parses it to a non-null result.
 */
package app.css.validation;

import app.css.condition.Condition;
import app.image.ImageUrlParser;

public class ImageValidator implements Condition
{
    @Override
    public boolean validate(String value)
    {
        return ImageUrlParser.parse(value, false) != null;
    }

}
