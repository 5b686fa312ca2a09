/*
 * Maps entity names to the text they stand for, loaded from a properties file, and replaces one
 * already delimited entity name with its value. Both replaceEntity forms, one over a byte range
 * and one over a CharBuffer, send "#"-prefixed names of two to nine characters to numeric parsing
 * and the rest to a table lookup, then hand the result to the secondary decoder's capturePart. The
 * byte form looks up a lazily built map of default-charset bytes; the char form reads the
 * properties directly.
 */
package com.dalvinia.net.encoding;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.CharBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * An entity table is a map representing how entities are encoded, where the keys/names are the entities and
 * the values are the character each entity represents. This class enforces some rules on valid entity names so
 * assorted transforms can be more optimized.
 */
public class EntityTable
implements Serializable
{
	private transient HashMap<String, byte[]> _raw_entities;
	private final Properties _entity_values;

	/**
	 * Longest key in the table, but never below nine, the longest numeric form; for keys "amp" and
	 * "thetasym" it stays 9.
	 */
	public final int _max_entity_name_length;

	private static EntityTable HTML_ENTITIES = null;
	private static final int MIN_NUMERIC_ENTITY_LENGTH = 2;
	private static final int MAX_NUMERIC_ENTITY_LENGTH = 9;

	public static final String DEFAULT_HTML_ENTITY_FILE_NAME = "html-entities.properties";

	private EntityTable(Properties entity_values)
	{
		//
		// HORRIBLE HACK: discover the maximum entity name
		//                so when we search for entities in the stream we know how large it could valid be
		int max_name_length = MAX_NUMERIC_ENTITY_LENGTH;
		{
			final Enumeration<?> names = entity_values.propertyNames();
			while (names.hasMoreElements())
			{
				final int key_length = ((String)names.nextElement()).length();
				max_name_length = Math.max(max_name_length, key_length);
			}
		}
		_max_entity_name_length = max_name_length;

		_entity_values = entity_values;
	}

	public boolean replaceEntity(byte[] input, int offset, int length, ByteArrayBuffer output, IMultiPassVariableDecoder secondary_decoder)
	{
		boolean captured;

		// The length test runs first, so input[offset] is never read for an empty range; the "#"
		// is stripped before parsing, so "#60" parses "60".
		if (MIN_NUMERIC_ENTITY_LENGTH <= length && length <= MAX_NUMERIC_ENTITY_LENGTH && input[offset] == '#')
		{
			//
			// the entity is a define in numeric form - no translation necessary, let the secondary
			// decoder handle the value
			captured = replaceNumericEntity(input, offset + 1, length - 1, output, secondary_decoder);
		}
		else
		{
			captured = replaceNamedEntity(input, offset, length, output, secondary_decoder);
		}

		return captured;
	}

	public boolean replaceEntity(CharBuffer input, StringBuilder output, IMultiPassVariableDecoder secondary_decoder)
	{
		final int length = input.remaining();

		boolean captured;
		// The mark lets a first char other than '#' be put back before the named lookup; outside
		// two to nine characters the first char is not examined, so "#" names of other lengths go
		// to the named lookup.
		if (MIN_NUMERIC_ENTITY_LENGTH <= length && length <= MAX_NUMERIC_ENTITY_LENGTH)
		{
			input.mark();
			if (input.get() == '#')
			{
				// found a numeric entity
				captured = replaceNumericEntity(input, output, secondary_decoder);
			}
			else
			{
				input.reset();
				captured = replaceNamedEntity(input, output, secondary_decoder);
			}
		}
		else
		{
			captured = replaceNamedEntity(input, output, secondary_decoder);
		}

		return captured;
	}

	private boolean replaceNamedEntity(byte[] input, int offset, int length, ByteArrayBuffer output, IMultiPassVariableDecoder secondary_decoder)
	{
		final byte[] value = getRawEntityValues().get(new String(input, offset, length));
		if (value == null)
		{
			return false;
		}

		secondary_decoder.capturePart(value, 0, value.length, output);
		return true;
	}

	private boolean replaceNamedEntity(CharBuffer input, StringBuilder output, IMultiPassVariableDecoder secondary_decoder)
	{
		final String value = _entity_values.getProperty(input.toString());
		if (value == null)
		{
			return false;
		}

		secondary_decoder.capturePart(value, output);
		return true;
	}

	private static boolean replaceNumericEntity(CharBuffer input, StringBuilder output, IMultiPassVariableDecoder secondary_decoder)
	{
		try
		{
			final int val = parseNumericCodePoint(input);
			secondary_decoder.capturePart(val, output);
		}
		catch (NumberFormatException exception)
		{
			// well junk
			return false;
		}

		return true;
	}

	private static int parseNumericCodePoint(CharBuffer encoded) throws NumberFormatException
	{
		// The position is saved so a first char other than 'x' can be put back for base-10
		// parsing; toString reads only the remaining chars, so "x3C" parses "3C" in base 16 to 60
		// and "60" parses in base 10 to 60.
		final int pos = encoded.position();

		if (encoded.hasRemaining()) // slight chance that we're past the end of the input (ex: "&" )
		{
			final char c = encoded.get();
			final int radix;
			if (c == 'x' || c == 'X')
			{
				// hex number
				radix = 16;
			}
			else
			{
				// base 10 number
				radix = 10;
				encoded.position(pos);
			}

			return Integer.parseInt(encoded.toString(), radix);
		}
		else
		{
			return Integer.parseInt(encoded.toString(), 10);
		}
	}

	private static boolean replaceNumericEntity(byte[] input, int offset, int length, ByteArrayBuffer output, IMultiPassVariableDecoder secondary_decoder)
	{
		try
		{
			final int val = parseNumericCodePoint(input, offset, length);

			// emit the value's bytes from the highest, skipping leading zero bytes
			for (int i=24; i>=0; i-=8)
			{
				final int b = val >>> i;
				if (b != 0 || i==0)
				{
					secondary_decoder.capturePart((byte)(b & 0xFF), output);
				}
			}
		}
		catch (NumberFormatException exception)
		{
			// well junk
			return false;
		}

		return true;
	}

	private static int parseNumericCodePoint(byte[] input, int offset, int length) throws NumberFormatException
	{
		final int radix;
		// An empty range, or "x" with no digits, reaches parseInt with an empty string, which
		// throws NumberFormatException, so the caller returns false.
		if (length <= 0)
		{
			radix = 10;
		}
		else if (input[offset] == 'x' || input[offset] == 'X')
		{
			radix = 16;

			return Integer.parseInt(new String(input, offset + 1, length - 1), radix);
		}
		else
		{
			radix = 10;
		}

		return Integer.parseInt(new String(input, offset, length), radix);
	}

	/**
	 * Built on the first byte-form lookup and reused afterward; the field is transient, so it is
	 * rebuilt here whenever it is null.
	 */
	private synchronized HashMap<String, byte[]> getRawEntityValues()
	{
		if (_raw_entities == null)
		{
			_raw_entities = new HashMap<String, byte[]>(_entity_values.size() + 10);
			final Enumeration<?> keys = _entity_values.propertyNames();
			while (keys.hasMoreElements())
			{
				final String name = (String)keys.nextElement();
				final String value_as_string = _entity_values.getProperty(name);
				// getProperty returns null for a value that is not a String, so such entries are
				// logged and left out.
				if (value_as_string == null)
				{
					Debug.log.out(String.format("EntityTable.getRawEntityValues() - invalid property in entity map: %s", name));
				}
				else
				{
					final byte[] value_as_bytes = value_as_string.getBytes(); // encode using default charsetname
					_raw_entities.put(name, value_as_bytes);
				}
			}
		}

		return _raw_entities;
	}

	/**
	 * A deserialized table is replaced by the shared HTML table, whatever file it came from; only
	 * if that load fails is the deserialized copy kept.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		try
		{
			return getHtmlEntityTable();
		}
		catch (IOException ie)
		{
			return this;
		}
	}

	@Override
	public boolean equals(Object that)
	{
		if (that == this)
		{
			return true;
		}
		else if (!(that instanceof EntityTable))
		{
			return false;
		}
		else
		{
			final EntityTable thatET = (EntityTable)that;
			// Equality depends only on the loaded name-to-value pairs, not on the lazily built
			// byte map.
			return this._entity_values.equals(thatET._entity_values);
		}
	}

	@Override
	public int hashCode()
	{
		return this._entity_values.hashCode() ^ (this.getClass().hashCode()); // make unique by incorporating the class state and name
	}

	public static EntityTable getEntityTable(PreferenceFile entity_file) throws IOException
	{
		final Properties entities = new Properties();
		final InputStream in = new BufferedInputStream(entity_file.openSource());
		try
		{
			entities.load(in);
		}
		finally
		{
			in.close();
		}

		return new EntityTable(entities);
	}

	public static EntityTable getHtmlEntityTable() throws IOException
	{
		// Loaded on the first call and then reused; if loading throws, the field stays null and
		// the next call tries again.
		if (HTML_ENTITIES == null)
		{
			HTML_ENTITIES = getEntityTable(new PreferenceFile(DEFAULT_HTML_ENTITY_FILE_NAME));
		}

		return HTML_ENTITIES;
	}

	private static final long serialVersionUID = -4750201210782138565L;
}
