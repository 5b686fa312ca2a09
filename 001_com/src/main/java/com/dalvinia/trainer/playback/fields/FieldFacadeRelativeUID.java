package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

// Identifies a field facade relative to its parent, wrapping a String value.
//
public final class FieldFacadeRelativeUID
{
	public FieldFacadeRelativeUID(String s)
	{
		_value = s;
	}

	public FieldFacadeRelativeUID(int i)
	{
		_value = Integer.toString(i);
	}

	// Builds a UID from a namespace and a name-based UUID of the sorted "key=value" properties.
	//
	public FieldFacadeRelativeUID(String namespace, Properties props)
	{
		// Keys and values must be Strings, or the casts throw ClassCastException.
		List<String> props_list = new ArrayList<String>();
		for (Map.Entry<Object, Object> p : props.entrySet())
		{
			props_list.add((String)p.getKey() + "=" + (String)p.getValue());
		}
		// Make sure the results are predictable.
		//
		Collections.sort(props_list);  // natural-order sort is fine.
		StringBuilder builder = new StringBuilder();
		for (String s: props_list)
		{
			builder.append(s);
		}
		// Pairs are joined with no separator: {x=1, y=2} gives "x=1y=2". This is hashed into a
		// name-based UUID, giving "namespace(uuid)".
		_value = namespace + "(" + UUID.nameUUIDFromBytes(builder.toString().getBytes(Charset.forName("UTF-8"))).toString() + ")";
	}

	private FieldFacadeRelativeUID()
	{
		// The value is the text "null", so NULL equals any UID built from the string "null".
		_value = "null";
	}

	public static final FieldFacadeRelativeUID NULL = new FieldFacadeRelativeUID();

	private final String _value;

	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		// A String argument only logs a warning; the class check below still returns false.
		if (o instanceof String && _value.equals(o))
		{
			Debug.log.out("Warning: FieldFacadeRelativeUID: equality test failed because target was a String.  This is likely to be a bug.");
		}
		if (!(o.getClass().equals(getClass())))
		{
			return false;
		}
		return ((FieldFacadeRelativeUID)o)._value.equals(_value);
	}

	public int hashCode()
	{
		// Built from the same value equals compares, so equal UIDs hash alike.
		return _value.hashCode() ^ getClass().hashCode();
	}

	public final String getValue()
	{
		return _value;
	}
}
