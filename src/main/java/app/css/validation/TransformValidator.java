package app.css.validation;

import app.css.condition.Condition;

public class TransformValidator implements Condition
{
	private boolean isValidTransform(String value)
	{
		// A "none" inside a list is rejected. Only a bare "none" is accepted, by validate.
		if("none".equals(value))
			return false;

		// find the opening parenthesis
		int start = value.indexOf('(');
		// Rejects both a missing "(" and a "(" with no operator name before it.
		if(start <= 0)
			return false;
		String oper = value.substring(0, value.indexOf('(')).trim();
		String params = value.substring(value.indexOf('(')+1);

		// Operator names are compared in lower case only, so "scaleX" is rejected.
		if("matrix".equals(oper) || "scale".equals(oper) || "scalex".equals(oper) || "scaley".equals(oper))
		{
			// Argument counts: matrix takes 6, scale takes 1 or 2, scalex and scaley take 1. Every
			// argument must parse as a float.
			String parts[] = params.split(",");
			if( (parts.length == 6 && "matrix".equals(oper))  // matrix requires 6 values , and they must all be floats
				||
				((parts.length == 1 || parts.length == 2) && "scale".equals(oper))  // scale takes 1 or 2 floats
				||
				(parts.length == 1 && ("scalex".equals(oper) || "scaley".equals(oper)))) // scalex and scaley take 1 float
			{

				for(int i=0; i<parts.length; i++)
				{
					try
					{
						Float.parseFloat(parts[i].trim());
					}
					catch(NumberFormatException n)
					{
						// not valid if aren't floats
						return false;
					}
				}
			}
			else
			{
				return false;
			}
		}
		else if("translate".equals(oper) || "translatex".equals(oper) || "translatey".equals(oper))
		{
			String parts[] = params.split(",");
			// translate takes one or two lengths, while translatex and translatey take exactly
			// one.
			if( ( parts.length == 1 ) || ( parts.length == 2 && "translate".equals(oper)))
			{
				for(String p : parts)
				{
					if(!isValidLength(p.trim()))
						return false;
				}
			}
			else
			{
				return false;
			}
		}
		else if("rotate".equals(oper))
		{
			// allow if it's a float
			try
			{
				// A bare zero angle needs no unit.
				if(Float.parseFloat(params) == 0)
					return true;
			}
			catch(NumberFormatException n) {}
			int deg = params.indexOf('d');
			int rad = params.indexOf('r');
			// The text from the first 'd' or 'r' onward must be exactly "deg" or "rad". For
			// example, "45deg" leaves "45" to parse.
			if( (deg > 0 && params.substring(deg).equals("deg")) || (rad > 0 && params.substring(rad).equals("rad")))
			{
				try
				{
					Double.parseDouble(params.substring(0, rad > 0 ? rad : deg ));
				}
				catch(NumberFormatException n)
				{
					return false;   // not a number or a number with invalid unit
				}
			}
			else
				return false;  // invalid unit or missing unit
		}
		else if("skew".equals(oper) || "skewx".equals(oper) || "skewy".equals(oper))
		{
			String parts[] = params.split(",");
			if( ( parts.length == 1 ) || ( parts.length == 2 && "skew".equals(oper)))
			{
				for(int i=0; i<parts.length;i++)
				{
					try
					{
						// A plain nonzero number is rejected before the unit checks.
						if(Float.parseFloat(parts[i]) != 0)  // a plain nonzero number has no unit
							return false;
					}
					catch(NumberFormatException n){}

					 // first check if we have a unit
					int deg = parts[i].indexOf('d');
					int rad = parts[i].indexOf('r');
					if(deg < 0 && rad < 0)
						return false;  // not a valid unit
					if( ( deg > 0 && !parts[i].substring(deg).equals("deg") && rad < 0) // if we have a degree character but not a "deg" or rad
							||
						( rad > 0 && !parts[i].substring(rad).equals("rad")) // or if we have a radian but not a "rad" then fail
						)
						return false;


					try
					{
						// The text before the unit must parse as a number. The 'r' position is
						// used when present.
						Float.parseFloat(parts[i].substring(0, rad > 0 ? rad : deg).trim());
					}
					catch(NumberFormatException e)
					{
						return false;   // not a number
					}
				}

			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Leading sign, dot and digit characters form the number, and the rest must be exactly one
	 * listed unit. For example, "10px" splits into "10" and "px".
	 */
	private static boolean isValidLength(String val)
	{
		if(val == null)
			return false;
		int i = 0;
		while(i < val.length())
		{
			if( val.charAt(i) == '+'
				|| val.charAt(i) == '-'
				|| val.charAt(i) == '.'
				|| ( val.charAt(i) >= '0' && val.charAt(i) <= '9') )
				i++;
			else
				break;
		}
		// Rejects values that have no leading numeric characters.
		if(i > 0)
		{
			try
			{
				double d = Float.parseFloat(val.substring(0, i));
				if(d == 0)
					return true;  // zero needs no unit

			}
			catch(NumberFormatException n)
			{
				return false;
			}
				if( (val.substring(i).equals("pt"))
				||  (val.substring(i).equals("in"))
				||  (val.substring(i).equals("cm"))
				||  (val.substring(i).equals("q"))
				||  (val.substring(i).equals("mm"))
				||  (val.substring(i).equals("pc"))
				||  (val.substring(i).equals("px"))
				||  (val.substring(i).equals("%")))
			{
				return true;
			}
		}

		return false;

	}

	@Override
	public boolean validate(String value)
	{
		if("none".equals(value))
			return true;
		// first check if we have multiple operators.
		String operators[] = value.split("\\)");
		for(String op : operators)
		{
			if(!isValidTransform(op))
				return false;
		}
		return true;
	}

}
