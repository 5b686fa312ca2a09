/*
 * Uses reflection over public static final int fields to turn numbers back into constant names,
 * either as a set of flags or as a single value.
 */
package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ClassUtils
{
	private static final int PUBLIC_STATIC_FINAL = Modifier.PUBLIC|Modifier.STATIC|Modifier.FINAL;

	/**
	 * Lists every matching constant whose bits all lie within mask, joined by " | ". With A=1, B=2
	 * and C=4, a mask of 5 gives "A | C". A constant of 0 always matches. getFields returns only
	 * public fields in no set order, so the order of names is not fixed.
	 */
	public static CharSequence getFlags(Class<?> clazz, String field_name_prefix, boolean public_fields, int mask)
	{
		if(field_name_prefix == null)
			field_name_prefix = "";

		int mask_match = Modifier.STATIC|Modifier.FINAL;

		if(public_fields)
			mask_match |= Modifier.PUBLIC;

		boolean isfirst = true;
		StringBuilder results = new StringBuilder();

		for(Field field : clazz.getFields())
		{
			if((field.getModifiers() & mask_match) != mask_match || field.getType() != int.class)
				continue;

			String name = field.getName();

			if(!name.startsWith(field_name_prefix))
				continue;

			try
			{
				int value = field.getInt(null);

				if((mask & value) == value)
				{
					if(isfirst)
						isfirst = false;
					else
						results.append(" | ");

					results.append(name);
				}
			}
			catch(IllegalAccessException iae)
			{
				Debug.log.out("Debug.getFlags - unable to query value of "+clazz+'.'+name,iae);
			}
		}

		return results;
	}

	/**
	 * Returns the first matching name found, or the decimal text of value when no name matches, so
	 * the result is never null.
	 */
	public static String findConstant(Class<?> clazz, String field_name_prefix, int value)
	{
		if(field_name_prefix == null)
			field_name_prefix = "";

		for(Field field : clazz.getFields())
		{
			if((field.getModifiers() & PUBLIC_STATIC_FINAL) != PUBLIC_STATIC_FINAL)
				continue;

			String name = field.getName();

			if(!name.startsWith(field_name_prefix) || field.getType() != int.class)
				continue;

			try
			{
				if(value != field.getInt(null))
					continue;
			}
			catch(IllegalAccessException iae)
			{
				Debug.log.out("Debug.findConstant - unable to query value of "+clazz+'.'+name,iae);
				continue;
			}

			return name;
		}

		return Integer.toString(value);
	}
}
