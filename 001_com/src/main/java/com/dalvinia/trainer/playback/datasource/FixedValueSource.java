/*
 * Constant data source holding fixed bytes and, when known, the charset name used to turn them
 * back into text. The byte constructors store the array directly with no further context, while
 * the String constructors encode the text and record the charset. The URL-encoded form is computed
 * once and cached. STRING exposes the content as text and builds a replacement source when set.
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

public class FixedValueSource<Implementation extends IDataSourceAssembler>
extends AbstractConstantDataSource<Implementation>
implements DataSource<Implementation>
{
	/**
	 * Stores the array as given; the charset name may be null.
	 */
	public FixedValueSource(byte[] value, String charset_name)
	{
		super(DataSourceInitializer.noFurtherContext());
		this._decoded_value = value;
		this._charset_name = charset_name;
	}
	
	public FixedValueSource(byte[] value)
	{
		this(value, null);
	}
	
	public FixedValueSource(DataSourceInitializer init, String value)
	{
		// Delegates to the Charset overload with the platform default, so this form always records
		// a charset name.
		this(init, value, Charset.defaultCharset());
	}
	
	public FixedValueSource(DataSourceInitializer init, String value, String charset_name)
	{
		super(init);
		// With "UTF-8" the bytes are UTF-8 and the name is kept; an unsupported name is logged and
		// dropped, leaving the platform default to encode the text below.
		if (charset_name != null) {
			try {
				this._decoded_value = value.getBytes(charset_name);
				charset_name = charset_name.intern();
			} catch (UnsupportedEncodingException uee) {
				Debug.log.out("FixedValueField<init> -", uee);
				charset_name = null;
			}
		}
		// Reached when no charset name was given or the encoding failed.
		if (this._decoded_value == null)
			this._decoded_value = value.getBytes();
		
		this._charset_name = charset_name;
	}
	
	public FixedValueSource(DataSourceInitializer init, String value, Charset charset)
	{
		super(init);
		this._decoded_value = value.getBytes(charset);
		this._charset_name = charset.name().intern();
	}
	
	public String getContent()
	{
		// Decodes with the recorded charset; when there is none or it fails, the platform default
		// is used.
		if (this._charset_name != null) {
			try {
				return new String(this._decoded_value, this._charset_name);
			} catch (UnsupportedEncodingException uee) {
				Debug.log.out("FixedValueField.getFormatArgument() -", uee);
			}
		}
		
		/* don't know if characters are actually in platform default */
		return new String(this._decoded_value);
	}
	
	public String getCharsetName()
	{
		return this._charset_name;
	}
	
	@Override
	protected Object getFormatArgument()
	{
		return this.getContent();
	}
	
	@Override
	public byte[] getDecodedValue()
	{
		return this._decoded_value;
	}
	
	@Override
	public byte[] getUrlEncodedValue()
	{
		// Double-checked locking: the volatile field makes the cached array visible to other
		// threads, and because it is transient it is recomputed after deserialization.
		if (this._encoded_value == null) {
			synchronized (this) {
				if (this._encoded_value == null)
					this._encoded_value = URLEncoder.encode(this._decoded_value);
			}
		}
		return this._encoded_value;
	}
	
    public String toString()
    {
    	return "\"" + this.getFormatArgument() + "\"";
    }
    
	private byte[] _decoded_value = null;
	private transient volatile byte[] _encoded_value = null;
	private final String _charset_name;
	
	public static <Implementation extends IDataSourceAssembler> FixedValueSource<Implementation> createFromPreEncodedHttpHeaderValue(byte[] value)
	{
		// The bytes are already encoded and are kept as the decoded value, with UTF-8 recorded for
		// turning them into text.
		return new FixedValueSource(value, "UTF-8");
	}
	
	public static <Implementation extends IDataSourceAssembler> FixedValueSource<Implementation> createNullSource()
	{
		// Holds the shared empty array and no charset.
		return new FixedValueSource(ByteArrayUtils.EMPTY_DATA, null);
	}

 	private static final long serialVersionUID = -6639506782571353417L;
 	public static final Selector<FixedValueSource<?>, String> STRING = new Selector<FixedValueSource<?>, String>()
	{
		@Override
		public String get(FixedValueSource<?> e)
		{
			return e.getContent();
		}

		@Override
		public FixedValueSource<?> set(FixedValueSource<?> e, String value)
		{
			// Ignores the old source and builds a new one with a user-initiated context, encoded
			// in the platform default charset.
			return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), value);
		}
	};
}
