package com.dalvinia.trainer.playback.datasource;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.trainer.playback.datasource2.AbstractConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Constant bytes, with an optional charset name used only to turn them back into text.
 */
public class FixedValueSource
extends AbstractConstantDataSource
implements DataSource
{
	public FixedValueSource(byte[] value,String charset)
	{
		super(DataSourceInitializer.noFurtherContext());
		// The array is stored as given and the charset may be null.
		_decoded_value = value;
		_charset_name = charset;
	}
	public FixedValueSource(byte[] value)
	{
		this(value,(String)null);
	}
	public FixedValueSource(DataSourceInitializer initializer,String value)
	{
		// Uses the default charset of the running JVM.
		this(initializer,value,Charset.defaultCharset());
	}
	public FixedValueSource(
		DataSourceInitializer initializer,
		String value,
		String charset)
	{
		super(initializer);

		// Add some error resistance in encode byte array
		if (charset != null)
		{
			try
			{
				// If getBytes throws, _decoded_value stays null and the default-charset fallback
				// below runs.
				_decoded_value = value.getBytes(charset);
				charset = charset.intern();
			}
			catch (UnsupportedEncodingException ex)
			{
				Debug.log.out("FixedValueField<init> -",ex);
				// Clearing the name stops getContent from retrying a charset already found
				// unsupported.
				charset = null;
			}
		}

		// If no usable charset was specified, then encode using the default
		// for this Java runtime environment.
		if (_decoded_value == null)
			_decoded_value = value.getBytes();

		_charset_name = charset;
	}

	/**
	 * Creates the decoded value of the field using the specified character set.
	 *
	 * @param  value Cannot be null.
	 * @param  charset Cannot be null.
	 */
	public FixedValueSource(DataSourceInitializer initializer,String value,Charset charset)
	{
		super(initializer);
		_decoded_value = value.getBytes(charset);
		_charset_name = charset.name().intern();
	}

	public String getContent()
	{
		// Decodes with the stored charset. It falls back to the default charset when the name is
		// null or unsupported.
		if (_charset_name != null)
		{
			try
			{
				return new String(_decoded_value,_charset_name);
			}
			catch (UnsupportedEncodingException ex)
			{
				Debug.log.out("FixedValueField.getFormatArgument() -",ex);
			}
		}
		return new String(_decoded_value);
	}
	public String getCharsetName() { return _charset_name; }
	protected Object getFormatArgument() { return getContent(); }
	public byte[] getDecodedValue() { return _decoded_value; }
	public byte[] getUrlEncodedValue()
	{
		// Lazy double-checked encoding: volatile makes the finished array visible to other
		// threads. Being transient, it is recomputed after deserialization.
		if (_encoded_value == null)
		{
			synchronized(this)
			{
				if (_encoded_value == null)
					_encoded_value = URLEncoder.encode(_decoded_value);
			}
		}
		return _encoded_value;
	}
	public String toString()
	{
		return TextFactory.getText("Text") + " \"" +
			getFormatArgument() + "\"";
	}

	/**
	 * Helper value used for creating a field value from an HTTP header value
	 * that is already encoded, using the UTF-8 charset.
	 * 
	 * @param encoded_data May be null.
	 */
	public static FixedValueSource createFromPreEncodedHttpHeaderValue(
		byte[] encoded_data)
	{
		String charset = "UTF-8";

		// The bytes are kept as given; "UTF-8" is recorded only for getContent.
		return new FixedValueSource(encoded_data,charset);
	}
	public static FixedValueSource createNullSource()
	{
		// Empty bytes and no charset.
		return new FixedValueSource(ByteArrayUtils.EMPTY_DATA,(String)null);
	}

	/**
	 * Decoded value should be reasonable small and can be held in memory.
	 */
	private byte[] _decoded_value = null; 
	private transient volatile byte[] _encoded_value = null;
	private final String _charset_name;

	private static final long serialVersionUID = -6639506782571353417L;
}
