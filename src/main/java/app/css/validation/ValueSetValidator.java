/*
 * Accepts a value only if it exactly equals a member of a set that is built at construction and
 * can grow through addValues.
 */
package app.css.validation;

import app.css.condition.Condition;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ValueSetValidator implements Condition
{
	private Set values;
	
	public ValueSetValidator(String...values)
	{
		this.values = new HashSet(Arrays.asList(values));
	}

	public ValueSetValidator(Collection values)
	{
		this(values, null);
	}

	public ValueSetValidator(Collection pre, Collection post)
	{
		values = new HashSet();
		values.addAll(pre);
		if(post != null)
		{
			for(Object p : post)
			{
				// Adds each post entry joined to each pre entry by one space, with post first: pre
				// {"a"} and post {"x"} give {"a", "x a"}.
				for(Object pr : pre)
					values.add(p + " " + pr);
			}
		}
	}

	@Override
	public boolean validate(String value)
	{
		return values.contains(value);
	}

	public void addValues(Collection values) 
	{
		this.values.addAll(values);
	}

}
