/*
 * Turns a value from another source, read as text holding milliseconds since the epoch, into a
 * formatted string. Two kinds of format exist: Unix time in seconds or milliseconds, or a
 * SimpleDateFormat pattern with a locale. write reads the parameter's bytes, parses them as a
 * long, hands it to the format's emit and writes the result's bytes. Replacement touches only the
 * parameter; the format object is shared with any copy.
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
 * Various formats of a date value
 *
 * We rely on the formatting for Unix time to be locale-insensitive.
 */
public
class FormattedDateDataSource extends AbstractCompoundDataSource implements Serializable
{
  /**
   * Unix time, emitted in seconds or milliseconds.
   * The input value is in milliseconds since the epoch.
   */
  public enum UnixTime
  implements
    TimestampFormat
  {
    SECONDS,
    MILLISECONDS;

    public String emit(final long v)
    {
      final String result;
      // Java integer division truncates toward zero: 1700000123456 emits "1700000123", and -1500
      // emits "-1".
      if (this == SECONDS)
        result = Long.toString(v/1000);
      else
        result = Long.toString(v);
      return result;
    };

    @Override
    public String toString()
    {
      final String result;
      // Shows a localized label rather than the constant name.
      if (this == SECONDS)
        result = TextFactory.getText("FormattedDateDataSourceEditor.unix_timestamp");
      else
        result = TextFactory.getText("FormattedDateDataSourceEditor.unix_milliseconds");
      return result;
    }
  }

  public static interface TimestampFormat
  extends Serializable
  {
    String emit(long value);
  }


  public static class FormattedTime
  implements
    TimestampFormat,
    Serializable
  {
    public final String _format;
    public final Locale _locale;

    /**
     * The constructor formats epoch zero once, so an invalid pattern throws
     * IllegalArgumentException from SimpleDateFormat here rather than during a later write.
     */
    public FormattedTime(final String formatstring, final Locale loc)
    {
      _format = formatstring;
      _locale = loc;
      // try it out
      emit(0);
    }

    public String emit(final long v)
    {
      // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe, is
      // shared between calls; the Long is read as milliseconds since the epoch.
      return new SimpleDateFormat(_format, _locale).format(new Long(v));
    }

    @Override
    public String toString()
    {
      return _format;
    }

    private static final long serialVersionUID = 5452010956239470860L;
  }

  public
  FormattedDateDataSource(final DataSourceInitializer vParams,
                          final DataSource vParameter,
                          final TimestampFormat aFormat)
  {
    super(vParams);
    _parameter = vParameter;
    _format = aFormat;
  }

  @Override
  public
  void write(final DataSourceAssembler asm)
    throws OutOfDataError
  {
    // Bytes are decoded with the platform default charset; text that is not a plain integer makes
    // Long.parseLong throw NumberFormatException, not OutOfDataError.
    final byte[] buf = asm.getValueAsByteArray(_parameter);
    // *** We assume the contents are interpretable as text
    final long v = Long.parseLong(new String(buf));
    // The result is encoded with the platform default charset.
    asm.write(_format.emit(v).getBytes());
  }

  @Override
  public
  Collection<DataSource> getReferences()
  {
    return Collections.singleton(_parameter);
  }

  @Override
  protected
  DataSource wrapChildReplacements(final DataSourceReplacementContext replContext)
  {
    final DataSource res0 = _parameter.replaceReferences(replContext);
    // Returns this when the parameter is unchanged, so callers can detect "no replacement" by
    // reference.
    return (res0 == _parameter) ? this : new FormattedDateDataSource(DataSourceInitializer.createCopyContext(this),
                                                                     res0,
                                                                     _format);
  }

  public DataSource getParameter()
  {
    return _parameter;
  }

  public TimestampFormat getFormat()
  {
    return _format;
  }

  public long getMultiplier()
  {
    return _multiplier;
  }

  @Override
  public
  String toString()
  {
    // Display text combining the parameter's and the format's descriptions.
    return TextFactory.getText("FormattedDateDataSource.X_formatted_as_X",
                               _parameter.toString(),
                               _format.toString());
  }

  private         DataSource    _parameter;
  private         TimestampFormat    _format;
  private         long _multiplier;

  private static final long serialVersionUID = 8666899838718728603L;
}
