/*
 * Implements three string comparisons for comparison conditions, each testing the left value
 * against the right one.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import com.aldelix.util.TextFactory;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public enum BinaryComparisons implements BinaryComparison
{
	EQUAL,
	CONTAINS,
	MATCHES_REGEX;
//======================================================================================================================================
	@Override
	public boolean compare(String lhs, String rhs)
	{
		switch (this)
		{
			case EQUAL : return lhs.equals(rhs);
			// Order matters: compare("abc", "b") is true here, because the right value is searched
			// for inside the left.
			case CONTAINS : return lhs.contains(rhs);
			case MATCHES_REGEX :
			{
				try
				{
					// The right value is the pattern and must match the whole left value, so
					// compare("abc", "b") is false here.
					return Pattern.matches(rhs, lhs);
				}
				catch (PatternSyntaxException e)
				{
					return false;	//an invalid regex never matches
				}
			}
			default : throw new RuntimeException("Unreachable code.");
		}
	}
//======================================================================================================================================
	@Override
	public String getTranslatableString(boolean inverted)
	{
		// The key combines the constant name and the flag, for example
		// BinaryComparisons.CONTAINS.true for an inverted contains.
		return TextFactory.getText("BinaryComparisons." + toString() + "." + inverted);
	}
}
