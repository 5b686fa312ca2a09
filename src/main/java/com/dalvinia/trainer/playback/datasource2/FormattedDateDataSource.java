/*
 * Reads a millisecond timestamp from a referenced data source and writes it out as text in a
 * chosen format. The parameter value is read as bytes, parsed as a decimal long, and passed to a
 * TimestampFormat. UnixTime gives plain seconds or milliseconds, while FormattedTime applies a
 * date pattern for a locale. Replacing references rebuilds the source and keeps the same format.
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
 * This implementation assumes that the referenced data is a unix timestamp and reformats the value as a string
 */
public class FormattedDateDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation>
    implements Serializable
{
    public FormattedDateDataSource(DataSourceInitializer init,
                                   DataSource parameter,
                                   TimestampFormat format)
    {
        super(init);
        _parameter = parameter;
        _format = format;
    }

    public void write(Implementation assembler)
            throws OutOfDataError
    {
        // The referenced value must be the decimal text of a millisecond count.
        byte[] param = DataSourceAssembler.getValueAsByteArray(assembler, _parameter);

        // The bytes are decoded with the platform default charset, and text that is not a valid
        // long makes parseLong throw NumberFormatException.
        long unix_time_milliseconds = Long.parseLong(new String (param));
        assembler.getAssembler().write(_format.emit(unix_time_milliseconds).getBytes());
    }

    public Collection<DataSource<Implementation>> getReferences()
    {
        return Collections.singleton(_parameter);
    }


    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
    {
        // Unchanged parameter returns this, a removed parameter removes this source, and otherwise
        // a copy carries the new parameter with the same format.
        DataSource new_parameter = _parameter.replaceReferences(replacements);
        if (new_parameter == _parameter)
        {
            return this;
        }
        if (new_parameter == null)
        {
            return null;
        }

        return new FormattedDateDataSource<Implementation>(DataSourceInitializer.createCopyContext(this),
                                                           new_parameter,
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

    public long  getMultiplier()
    {
        return _multiplier;
    }

    public String toString()
    {
        return TextFactory.getText("FormattedDateDataSource.X_formatted_as_X", new Object[] {_parameter.toString(), _format.toString()});
    }

    private DataSource<Implementation> _parameter;
    private TimestampFormat _format;
    private long _multiplier;
    private static final long serialVersionUID = 8666899838718728603L;

    public interface TimestampFormat extends Serializable
    {
        /**
         * Takes milliseconds since the epoch and returns the text to write.
         */
        String emit(long current_time_millis);
    }

    public static enum UnixTime implements TimestampFormat
    {
        SECONDS,
        MILLISECONDS;

        /** emit the time */
        public String emit(long current_time_millis)
        {
            // Seconds use integer division, which truncates: 12345 milliseconds emit "12".
            if (this == SECONDS)
            {
                return Long.toString(current_time_millis / 1000);
            }
            else
            {
                return Long.toString(current_time_millis);
            }
        }

        /** get the i18n'ed string */
        public String toString()
        {
            // The display text is localized, so it is not a stable identifier.
            if (this == SECONDS)
            {
                return TextFactory.getText("FormattedDateDataSourceEditor.unix_timestamp");
            }
            else
            {
                return TextFactory.getText("FormattedDateDataSourceEditor.unix_milliseconds");
            }
        }
        
    }
    public static class FormattedTime implements TimestampFormat
    {
        public FormattedTime(String format,
                             Locale locale)
        {
            _format = format;
            _locale = locale;
            // Formatting once at construction makes a bad pattern fail here with
            // SimpleDateFormat's IllegalArgumentException, not later during write.
            emit(0);
        }

        /** emit the time */
        public String emit(long current_time_millis)
        {
            // A new formatter is made for each call, so no formatter instance is shared between
            // calls. DateFormat accepts a Number as milliseconds, and the default time zone
            // applies.
            return new SimpleDateFormat (_format, _locale).format(new Long(current_time_millis));
        }

        /** get the format pattern */
        public String toString()
        {
            return _format;
        }

        public final String _format;
        public final Locale _locale;
        private static final long serialVersionUID = 5452010956239470860L;

    }
}
