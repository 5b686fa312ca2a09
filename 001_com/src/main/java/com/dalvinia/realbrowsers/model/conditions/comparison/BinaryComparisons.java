/*
 * Provides the string tests used by conditions: compare(lhs, rhs) applies the constant's rule, and
 * getTranslatableString picks a text key from the constant name and the inversion flag.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import com.aldelix.util.TextFactory;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public enum BinaryComparisons implements BinaryComparison {
	EQUAL,
	CONTAINS,
	MATCHES_REGEX;

	@Override
	public boolean compare(String lhs, String rhs) {
		switch (this) {
		case EQUAL:
			return lhs.equals(rhs);
		case CONTAINS:
			return lhs.contains(rhs);
		case MATCHES_REGEX:
			try {
				// The pattern must match the whole string, so "abc" against "b" fails here even
				// though CONTAINS passes; a malformed pattern gives false instead of throwing.
				return Pattern.matches(rhs, lhs);
			} catch (PatternSyntaxException ex) {
				return false;
			}
		default:
			throw new RuntimeException("Unreachable code.");
		}
	}

	@Override
	public String getTranslatableString(boolean inverted) {
		return TextFactory.getText("BinaryComparisons." + this.toString() + "." + inverted);
	}
}
