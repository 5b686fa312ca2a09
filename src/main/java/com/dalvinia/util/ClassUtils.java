/*
 * Finds names of int constants in a class by reflection. getFlags lists every static final int
 * field whose value has no bits outside a mask, joined with " | ". findConstant returns the first
 * public static final int field equal to a value. Both skip names without the given prefix, and a
 * null prefix matches every name.
 */
package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ClassUtils
{
	/**
	 * prefix can be null, public_fields == true requires the fields to be public,
	 * mask == -1 means include all fields
	 */
	public static CharSequence getFlags(final Class<?> clazz, String field_name_prefix,
			final boolean public_fields, final int mask)
	{
		if (field_name_prefix == null)
		{
			field_name_prefix = "";
		}
		int mask_match = Modifier.STATIC | Modifier.FINAL;
		if (public_fields)
		{
			mask_match |= Modifier.PUBLIC;
		}
		boolean isfirst = true;
		final StringBuilder results = new StringBuilder();
		for (final Field field : clazz.getFields())
		{
			if ((field.getModifiers() & mask_match) == mask_match && field.getType() == int.class)
			{
				final String name = field.getName();
				if (!name.startsWith(field_name_prefix))
				{
					continue;
				}
				try
				{
					final int value = field.getInt(null);
					// A value matches when all its set bits lie inside mask. With mask 0x5, values
					// 0x1, 0x4 and 0x5 match but 0x2 does not. A constant of 0 always matches, and
					// mask -1 accepts every value.
					if ((mask & value) == value)
					{
						if (isfirst)
						{
							isfirst = false;
						}
						else
						{
							results.append(" | ");
						}
						results.append(name);
					}
				}
				catch (final IllegalAccessException iae)
				{
					// A field that cannot be read is logged and left out, and the scan continues.
					Debug.log.out("Debug.getFlags - unable to query value of " + clazz + '.' + name, iae);
				}
			}
		}
		// Empty when no constant matched.
		return results;
	}

	public static String findConstant(final Class<?> clazz, String field_name_prefix, final int value)
	{
		if (field_name_prefix == null)
		{
			field_name_prefix = "";
		}
		for (final Field field : clazz.getFields())
		{
			if ((field.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL)) == (Modifier.PUBLIC
					| Modifier.STATIC | Modifier.FINAL))
			{
				final String name = field.getName();
				if (name.startsWith(field_name_prefix) && (field.getType() == int.class))
				{
					try
					{
						if (value == field.getInt(null))
						{
							return name;
						}
					}
					catch (final IllegalAccessException iae)
					{
						Debug.log.out("Debug.findConstant - unable to query value of " + clazz + '.' + name, iae);
					}
				}
			}
		}
		// With no matching constant the value itself is returned as decimal text, e.g. "42".
		return Integer.toString(value);
	}

	private static final int PUBLIC_STATIC_FINAL = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;
}
