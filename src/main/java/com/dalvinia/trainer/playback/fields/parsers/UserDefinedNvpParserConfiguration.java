package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;

import java.util.Arrays;

/** User definable configuration for parsing key-value pairs.
 * 
 *
 */
public final class UserDefinedNvpParserConfiguration implements ParserConfiguration {
	/** Delimiter for fields / list items. */
	private final byte[] _field_delimiters;
	
	/** Delimiter of the name and value in a single name=value item. */
	private final byte _nvp_delimiter;
	
	/** Construct defaults for a name value pair (use case is a query string).
	 * 
	 * @param field_delimiters the field delimiters in binary form.
	 * @param nvp_delimiter the nvp delimited in binary form.
	 * @exception NullPointerException when required variables are null
	 */
	public UserDefinedNvpParserConfiguration(byte[] field_delimiters, byte nvp_delimiter) {
		// Copied on the way in and again in getFieldDelimiters, so no caller can disturb the
		// sorted array.
		_field_delimiters = field_delimiters.clone();
		_nvp_delimiter = nvp_delimiter;
		// Sort into a canonical order
		Arrays.sort(_field_delimiters);
	}
	
	@Override
	public Parser construct() {
		return new UserDefinedNvpParser(this);
	}
	
	@Override
	public String getName() {
		return TextFactory.getText("UserDefinedNvpParserConfiguration.name");
	}
	
	public byte[] getFieldDelimiters() {
		return _field_delimiters.clone();
	}
	
	public byte getNvpDelimiter() {
		return _nvp_delimiter;
	}
	
	/**
	 * Sorting stores these field delimiters as ',' then ';', with ':' splitting names from values.
	 */
	public static final UserDefinedNvpParserConfiguration EXAMPLE = new UserDefinedNvpParserConfiguration(new byte[] { ';', ',' }, (byte) ':');
	
	/** @see java.io.Serializable */
	private static final long serialVersionUID = 3395855144565405366L;
}
