/*
 * Reads a number produced by a child data source as milliseconds since the Unix epoch, turns it
 * into text and writes that text through the assembler. The text comes from a TimestampFormat.
 * That is either a Unix timestamp in seconds or milliseconds, or a SimpleDateFormat pattern with a
 * locale. Replacement rewrites the parameter source, carries the format over to any copy, and
 * deletes this source when the parameter is deleted.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

/**
 * Transforms a numerical value into a time format
 *
 */
public class FormattedDateDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation> implements Serializable {
	/**
	 * The data source to produce the numerical parameter value to format
	 */
	private DataSource<Implementation> _parameter;
	private TimestampFormat _format;
	private long _multiplier;

	public FormattedDateDataSource(DataSourceInitializer init,DataSource parameter,TimestampFormat format) {
		super(init);
		_parameter = parameter;
		_format = format;
	}
	
	public void write(Implementation assembler) throws OutOfDataError {
		byte param[] = DataSourceAssembler.getValueAsByteArray(assembler,_parameter);
		// The parameter bytes are decoded with the platform default charset and must form a
		// decimal integer; anything else makes parseLong throw NumberFormatException, which is not
		// an OutOfDataError. The output bytes also use the default charset.
		long unix_time_milliseconds = Long.parseLong(new String(param));
		assembler.getAssembler().write(_format.emit(unix_time_milliseconds).getBytes());
	}
	
	public Collection<DataSource<Implementation>> getReferences() {
		return Collections.singleton(_parameter);
	}
	
	protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements) {
		DataSource new_parameter = _parameter.replaceReferences(replacements);
		if(new_parameter == _parameter) {
			return this;
		}
		else if(new_parameter == null) {
			return null;
		}
		else {
			return new FormattedDateDataSource(DataSourceInitializer.createCopyContext(this),new_parameter,_format);
		}
	}
	
	public static interface TimestampFormat extends Serializable
	{
		public String emit(long current_time_millis);
	}
	
	public static enum UnixTime implements TimestampFormat
	{
		SECONDS, MILLISECONDS;
		public String emit(long current_time_millis)
		{
			if (this == SECONDS) {
				// Integer division truncates toward zero: 1500 ms gives "1", and -1500 ms gives
				// "-1".
				return Long.toString(current_time_millis / 1000L);
			} else {
				return Long.toString(current_time_millis);
			}
		}
		public String toString()
		{
			if (this == SECONDS) {
				return TextFactory.getText("FormattedDateDataSourceEditor.unix_timestamp");
			} else {
				return TextFactory.getText("FormattedDateDataSourceEditor.unix_milliseconds");
			}
		}
	}
	
	public static class FormattedTime implements TimestampFormat
	{
		public final String _format;
		public final Locale _locale;
		public FormattedTime(String format,Locale locale)
		{
			_format = format;
			_locale = locale;
			// Formatting once at construction makes an invalid pattern throw
			// IllegalArgumentException from SimpleDateFormat here instead of at write time.
			emit(0);
		}
		public String emit(long current_time_millis)
		{
			// A new formatter is built on each call, so no SimpleDateFormat instance, which is not
			// thread-safe, is shared; it formats in the JVM default time zone.
			SimpleDateFormat fmt = new SimpleDateFormat(_format,_locale);
			// SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds.
			return fmt.format(new Long(current_time_millis));
		}
		public String toString()
		{
			return _format;
		}
		private static final long serialVersionUID = 5452010956239470860L;
	}

	public DataSource getParameter() {
		return _parameter;
	}
	
	public TimestampFormat getFormat() {
		return _format;
	}
	
	public long getMultiplier() {
		return _multiplier;
	}
	
	public String toString() {
		return TextFactory.getText("FormattedDateDataSource.X_formatted_as_X",new Object[] { _parameter.toString(),_format.toString() });
	}
	
	private static final long serialVersionUID = 8666899838718728603L;
}
