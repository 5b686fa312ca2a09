/*
 * Represents a dotted version such as 1.10.beta as components, each an integer when it parses as
 * one and a string otherwise. Comparison, equality and hashing go component by component and pad
 * the shorter version with zeros, so 1.2 equals 1.2.0. Numeric components sort before text ones.
 */
package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class Version implements Comparable<Version> {
	
	public Version(String value) {
		this._elements = buildComponentsFromString(value);
	}
	
	private Version(IntegerOrString[] values) 
	{
		this._elements = values;
	}

	public Version(Integer... values) {
		this._elements = new IntegerOrString[values.length];
		for (int i=0; i<values.length; ++i)
		{
			this._elements[i] = new IntegerOrString(values[i]);
		}
	}

	public static Version fromFixedPrecisionInteger(int version) {

		// Reads the ten-thousands digit as major and the thousands digit as minor, so 12345 gives
		// 1.2 and the lower digits are dropped.
		return new Version(version/10000, (version/1000)%10);
	}

	private static IntegerOrString[] buildComponentsFromString(String value) {
		// Empty pieces are skipped, so 1..2 has two components and an empty string has none.
		final StringTokenizer tokenizer = new StringTokenizer(value, ".");
		final List<Comparable<?>> parts = new ArrayList<Comparable<?>>();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			parts.add(new IntegerOrString(token));
		}

		return parts.toArray(new IntegerOrString[parts.size()]);
	}
	
	public boolean isAllNumeric()
	{
		for(IntegerOrString comparable : _elements)
		{
			if(comparable.integer == null)
			{
				return false;
			}
		}
		return true;
	}


	@Override
	public int compareTo(Version that) {
		// Missing positions compare as 0, so 1.2.1 is greater than 1.2.
		for (int idx = 0; idx < Math.max(this.getComponents().size(), that.getComponents().size()) ; idx++) {
			int comparison = this.getComponent(idx).compareTo(that.getComponent(idx));
			if (comparison != 0) return comparison;
		}
		return 0;
	}

	public IntegerOrString getComponent(int i)
	{
		if(i < getComponents().size())
		{
			return getComponents().get(i); // existing component
		}
		else
		{
			return new IntegerOrString(Integer.valueOf(0));	// default component
		}
	}
	
	public List<IntegerOrString> getComponents()
	{
		return Collections.unmodifiableList(Arrays.asList(_elements));
	}
	

	@Override
	public boolean equals(Object obj) {
		return ((obj instanceof Version)
				&& (this.compareTo((Version)obj) == 0));
	}

	@Override
	public int hashCode() {
		// Padding zeros hash as 0, so versions that differ only by trailing zeros, which compare
		// equal, get equal sums.
		int result = 0;
		for (int i = 0; i < getComponents().size(); i++) {
			result += getComponents().get(i).hashCode();
		}
		return result;
	}


	@Override
	public String toString() {
		if (_elements.length == 0) return "";
		StringBuilder builder = new StringBuilder();
		builder.append(_elements[0]);
		for (int idx = 1; idx < _elements.length; idx++) {
			builder.append('.').append(_elements[idx]);
		}
		return builder.toString();
	}
	
	public Version take(int n) {
		final IntegerOrString[] elements = new IntegerOrString[n];
		// Positions past this version's length stay 0, so take(3) on 1.2 gives 1.2.0 and take(1)
		// gives 1.
		Arrays.fill(elements, new IntegerOrString(Integer.valueOf(0)));
		for (int i=0; i<n && i<_elements.length; ++i) {
			elements[i] = _elements[i];
		}
		
		return new Version(elements);
	}


	public static class IntegerOrString implements Comparable<IntegerOrString> {
		public IntegerOrString(Integer i) {
			if (i == null) throw new NullPointerException();
			this.integer = i;
			this.string = i.toString();
		}
		public IntegerOrString(String s) {
			this.string = s;
			Integer parsed = null;
				try {
					// A component like 1a fails to parse and stays text-only.
					parsed = Integer.valueOf(s);
				} catch (NumberFormatException e) {
					// ignore
				}
			this.integer = parsed;
		}

		@Override
		public int compareTo(IntegerOrString that) {
			if ((this.integer != null) && (that.integer != null))
				return this.integer.compareTo(that.integer);
			// Numbers come first, so 1.2 sorts before 1.beta; two texts fall back to
			// case-sensitive string order.
			if (this.integer != null) return -1;
			if (that.integer != null) return 1;

			return this.string.compareTo(that.string);
		}

		@Override
		public String toString() {
			return string;
		}

		@Override
		public boolean equals(Object that) {
			// Equality uses the numeric value, so 01 equals 1 even though they print differently.
			if (that instanceof IntegerOrString) return (this.compareTo((IntegerOrString)that) == 0);
			return false;
		}

		@Override
		public int hashCode() {
			if(integer == null)
			{
				return string.hashCode();
			}
			else
			{
				// Returns the numeric value, which keeps 01 and 1 hashing alike to match equals.
				return integer;
			}
		}

		public final Integer integer;
		public final String string;

	}

	private IntegerOrString[] _elements;
	private static final long serialVersionUID = 490446108449872276L;
}
