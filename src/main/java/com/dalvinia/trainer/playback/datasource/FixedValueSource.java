/*
 * Data source holding constant bytes, with an optional charset name used to turn them back into a
 * string. The URL-encoded form is computed on first use and cached. The STRING selector reads the
 * content as text and, instead of changing a source, builds a new one from a string.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLEncoder;
import com.dalvinia.trainer.playback.datasource2.AbstractConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class FixedValueSource<Implementation extends IDataSourceAssembler> extends AbstractConstantDataSource<Implementation> implements DataSource<Implementation>
{
	private byte[]	_decoded_value = null;
	/**
	 * transient, so it is not serialized and is recomputed after deserialization; volatile, so the
	 * double-checked locking in getUrlEncodedValue publishes it correctly.
	 */
	private transient volatile byte[]	_encoded_value = null;
	/**
	 * When null, getContent decodes with the platform default charset.
	 */
	private final String	_charset_name;
	
	private static final long serialVersionUID = -6639506782571353417L;
	
	public static final Selector<FixedValueSource<?>, String>	STRING = new Selector<FixedValueSource<?>, String>()
	{
		public String	get(FixedValueSource<?> e)
		{
			return e.getContent();
		}
		
		public FixedValueSource<?> set(FixedValueSource<?> e, String value)
		{
			// Ignores the old source and returns a new one with a user-initiated context and the
			// default charset.
			return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), value);
		}
	};

	public FixedValueSource(byte[] value, String charset_name)
	{
		// The byte-array constructors store the caller's array by reference, with no further
		// context.
		super(DataSourceInitializer.noFurtherContext());
		
		_decoded_value = value;
		_charset_name = charset_name;
  }

	
  public FixedValueSource(byte[] value)
	{
		this(value, null);
	}
	
	public FixedValueSource(DataSourceInitializer init, String value)
	{
		this(init, value, Charset.defaultCharset());
	}
	
	public FixedValueSource(DataSourceInitializer init, String value, String charset_name)
	{
		super(init);
		// With an unsupported name such as "X-unknown", the error is logged, the name becomes
		// null, and the bytes fall back to the platform default encoding.
		if (charset_name != null)
		{
			try
			{
				_decoded_value = value.getBytes(charset_name);
				charset_name = charset_name.intern();
			}
			catch (UnsupportedEncodingException uee)
			{
				// The character encoding is not supported.
				Debug.log.out("FixedValueField<init> -", uee);
				charset_name = null;
			}
		}
		
		if (_decoded_value == null)
		{
			// Reached only when the named charset failed or no name was given.
			_decoded_value = value.getBytes();
		}
		
		_charset_name = charset_name;
	}
	
	public FixedValueSource(DataSourceInitializer init, String value, Charset charset)
	{
		super(init);
		// Taking a Charset object avoids the unsupported-name failure path, and its canonical name
		// is interned.
		_decoded_value = value.getBytes(charset);
		_charset_name = charset.name().intern();
	}
	
	public String	getContent()
	{
		// If the stored name no longer decodes, getContent logs the error and falls back to the
		// default charset.
		if (_charset_name != null)
		{
			try
			{
				return new String(_decoded_value, _charset_name);
			}
			catch (UnsupportedEncodingException uee)
			{
				// The character encoding is not supported.
				Debug.log.out("FixedValueField.getFormatArgument() -", uee);
			}
		}
		
		return new String(_decoded_value);
	}
	
  public String getCharsetName()
	{
		return _charset_name;
	}
	
	@Override
	protected Object getFormatArgument()
	{
		return getContent();
	}
	
	public byte[]	getDecodedValue()
	{
		return _decoded_value;
	}
	
	public byte[]	getUrlEncodedValue()
	{
		// Double-checked locking: the encoding is computed at most once per instance, from the
		// decoded bytes.
		if (_encoded_value == null)
		{
			synchronized(this)
			{
				if (_encoded_value == null)
				{
					_encoded_value = URLEncoder.encode(_decoded_value);
				}
			}
		}
		return _encoded_value;
	}

	@Override
  public String toString()
	{
		return new StringBuilder("\"").append(getFormatArgument()).append("\"").toString();
	}
	
	/**
	 * N.B. This function explicitly does not check whether or not the value has
	 * internal errors.
	 * 
	 * @param value
	 * a URL encoded byte array
	 */
	public static <Implementation extends IDataSourceAssembler> FixedValueSource<Implementation> createFromPreEncodedHttpHeaderValue(byte[] value)
	{
		// The bytes are stored as given, and getContent decodes them as UTF-8.
		return new FixedValueSource(value, "UTF-8");
	}
	
	public static <Implementation extends IDataSourceAssembler> FixedValueSource<Implementation> createNullSource()
	{
		// Empty bytes with no charset, so getContent returns an empty string.
		return new FixedValueSource(ByteArrayUtils.EMPTY_DATA, null);
	}
}
