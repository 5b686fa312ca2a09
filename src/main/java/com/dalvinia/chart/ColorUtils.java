package com.dalvinia.chart;

import java.awt.Color;

/**
 * Utilities to help with color-related needs.
 */
public class ColorUtils
{
	/**
	 * Convert a Java Color into the standard color string used by HTML pages.
	 * It consists of a hash (pound) sign followed by 3 pairs of 2-digit hex
	 * numbers that represent the red, green, and blue values of the Color.
	 * @param color the color to convert
	 * @return The standard color string used by HTML pages that represents
	 * the RGB value of the color.  
	 */
	public static String getHtmlColorCode(final Color color)
	{
		final StringBuilder buffer = new StringBuilder(7);
		buffer.append('#');
		String color_code = Integer.toHexString(color.getRed());
		// toHexString drops leading zeros, so channels below 16 are padded. For example, Color(10,
		// 255, 0) gives "a", "ff", "0", which becomes "#0aff00". Alpha is ignored.
		if (color_code.length() == 1)
			buffer.append('0');
		buffer.append(color_code);
		color_code = Integer.toHexString(color.getGreen());
		if (color_code.length() == 1)
			buffer.append('0');
		buffer.append(color_code);
		color_code = Integer.toHexString(color.getBlue());
		if (color_code.length() == 1)
			buffer.append('0');
		buffer.append(color_code);
		return buffer.toString();
	}
}
