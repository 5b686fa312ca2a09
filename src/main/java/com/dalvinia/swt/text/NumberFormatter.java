/*
 * Builds display strings by joining numbers or numeric text with unit words looked up by key in
 * TextFactory. Numeric values are grouped with the default locale's NumberFormat, while string
 * inputs are used as given. The seconds and minutes names describe the unit word only; no value is
 * converted.
 */
package com.dalvinia.swt.text;

import com.aldelix.util.TextFactory;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter{

	public static String formatAsBytesString(final int value){
		// Widens the int to a Long so that the Long overload does the formatting.
		return formatAsBytesString(Long.valueOf(value));
	}

	public static String formatAsBytesString(final Long value)
	{
		NumberFormat f = NumberFormat.getInstance(Locale.getDefault());
		return f.format(value)+" "+ TextFactory.getText("bytes"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	public static String formatAsBytesString(final String value)
	{
		// Empty input gives the unit word alone, with no leading space; a null value throws a
		// NullPointerException because equals is called on it.
		if(value.equals(""))
			return TextFactory.getText("bytes");
			return value+" "+ TextFactory.getText("bytes"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	public static String formatAsShortSecondsString(final CharSequence seconds)
	{
		return withSuffix(seconds, "sec"); //$NON-NLS-1$
	}
	
	public static String formatAsLongSecondsString(final String seconds)
	{
		return seconds+" "+ TextFactory.getText("seconds"); //$NON-NLS-1$ //$NON-NLS-2$ 
	}
	
	public static String formatAsPercentage(final float perc)
	{
		// Float.toString is not locale-aware, so 12.5f always becomes "12.5", unlike the
		// NumberFormat overloads.
		return formatAsPercentage(Float.toString(perc));
	}

	public static String formatAsPercentage(final String perc)
	{
		// No space is inserted, unlike the bytes, seconds and minutes forms.
		return perc+ TextFactory.getText("NumberFormatter.perc"); //$NON-NLS-1$
	}


	public static String formatLong(final long l)
	{
		NumberFormat f = NumberFormat.getInstance(Locale.getDefault());
		return f.format(l);
	}
	
	public static String formatAsMeg(final int l) 
	{
		NumberFormat f = NumberFormat.getInstance(Locale.getDefault());
		return f.format(l)+ TextFactory.getText("NumberFormatter.meg"); //$NON-NLS-1$
	}
	
	public static String formatAsShortMinutesString(final String seconds)
	{
		if(seconds.equals(""))
			return TextFactory.getText("min");
		
		return seconds+" "+ TextFactory.getText("min"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public static String formatAsLongMinutesString(final String seconds)
	{
		return seconds+" "+ TextFactory.getText("minutes"); //$NON-NLS-1$ //$NON-NLS-2$ 
	}
	
	/**
	 * Appends a space and the looked-up suffix. A StringBuffer or StringBuilder argument is
	 * changed in place, so the caller's buffer also ends up with the suffix. Any other sequence is
	 * copied into a builder sized exactly for the result, so with suffix S, "30" becomes "30 S".
	 */
	private static String withSuffix(CharSequence text, final String suffixKey)
	{
		final String suffix = TextFactory.getText(suffixKey);
		if(text.length() == 0)
			return suffix;
		
		if(text instanceof StringBuffer)
			((StringBuffer)text).append(' ').append(suffix);

		else 
		{
			StringBuilder sb;
			if(text instanceof StringBuilder)
				sb = (StringBuilder)text;
	
			else 
				text = sb = new StringBuilder(text.length() + 1 + suffix.length()).append(text);
	
			sb.append(' ').append(suffix);
		}
		
		return text.toString();
	}
}
