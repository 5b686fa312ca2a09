package com.dalvinia.realbrowsers.model.conditions.comparison;

import java.io.Serializable;

/**
 * Compares two string values.
 */
public interface BinaryComparison extends Serializable
{
	public boolean compare(String lhs, String rhs);

	/**
	 * @return the text describing this comparison, or its negation when inverted
	 */
	public String getTranslatableString(boolean inverted);
}
