package com.aldelix.util;

import com.aldelix.trainer.model.SystemProperties;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Convenience class for converting numbers to a slightly more human-friendly format. Leading zeroes are suppressed
 * unless enabled in system properties. Also provides some methods to help with byte transfer calculations.
 */
@SuppressWarnings("ALL")
public class NumberUtil {
    /**
     * All formatters are built once, at class initialization, from the default locale and the
     * leading-zero setting at that moment. Changing either later has no effect on them.
     */
    private static NumberFormat  PERCENT_FORMATTER_1_DECIMAL =
            NumberFormat.getPercentInstance(Locale.getDefault());
    private static NumberFormat PERCENT_FORMATTER_1_DECIMAL_OPT ;
    private static NumberFormat PERCENT_FORMATTER_2_DECIMAL;
    static {  // static initializer
        // Percent formatters multiply by 100 before rounding. With one fixed decimal, 0.9988 gives
        // 99.9% and 0.5 gives 50.0%.
        PERCENT_FORMATTER_1_DECIMAL.setMaximumFractionDigits(1);
        PERCENT_FORMATTER_1_DECIMAL.setMinimumFractionDigits(1);
        if( SystemProperties.getInstance().isShowLeadingZeroesEnabled() ) {
            PERCENT_FORMATTER_1_DECIMAL.setMinimumIntegerDigits(1);
        } else {
            // With zero minimum integer digits, a value under 1% loses its leading zero: 0.005
            // prints as .5% instead of 0.5%.
            PERCENT_FORMATTER_1_DECIMAL.setMinimumIntegerDigits(0);
        }

        PERCENT_FORMATTER_1_DECIMAL_OPT =
                NumberFormat.getPercentInstance(Locale.getDefault());
        PERCENT_FORMATTER_1_DECIMAL_OPT.setMaximumFractionDigits(1);
        // A minimum of zero fraction digits drops a tenth that would be zero: 0.5 gives 50% while
        // 0.125 gives 12.5%.
        PERCENT_FORMATTER_1_DECIMAL_OPT.setMinimumFractionDigits(0);
        if( SystemProperties.getInstance().isShowLeadingZeroesEnabled() ) {
            PERCENT_FORMATTER_1_DECIMAL_OPT.setMinimumIntegerDigits(1);
        } else {
            PERCENT_FORMATTER_1_DECIMAL_OPT.setMinimumIntegerDigits(0);
        }

        PERCENT_FORMATTER_2_DECIMAL =
                NumberFormat.getPercentInstance(Locale.getDefault());
        // Two fixed decimals: 0.9988 gives 99.88% and 1.0 gives 100.00%.
        PERCENT_FORMATTER_2_DECIMAL.setMaximumFractionDigits(2);
        PERCENT_FORMATTER_2_DECIMAL.setMinimumFractionDigits(2);
        if( SystemProperties.getInstance().isShowLeadingZeroesEnabled() ) {
            PERCENT_FORMATTER_2_DECIMAL.setMinimumIntegerDigits(1);
        } else {
            PERCENT_FORMATTER_2_DECIMAL.setMinimumIntegerDigits(0);
        }
    }

    /**
     * Formats percentage with at most one (1) decimal digit and the % suffix. Leading zero is optional -
     * it depends on what is set in system properties. This may change if locale changes.
     * @param percentage Must express 100% as 1.00, 99.88% as .9988, etc.
     * @return Formatted string
     */
    public static String formatFractionAsPercent1DecimalDigitOptional( double percentage ) {
        return PERCENT_FORMATTER_1_DECIMAL_OPT.format( percentage );
    }

    /**
     * Formats percentage with two (2) decimal digits and the % suffix.
     * This may change if locale changes.
     * @param percentage Must express 100% as 1.00, 99.88% as .9988, etc.
     * @return Formatted string
     */
    public static String formatFractionAsPercent2DecimalDigit( double percentage ) {
        return PERCENT_FORMATTER_2_DECIMAL.format( percentage );
    }

    /**
     * Uses the same integer formatter as the long overload. Fractions are rounded half-even, not
     * truncated, so 2.5 gives 2 and 3.5 gives 4.
     */
    public static String formatInteger( Number number ) {
        return INTEGER_FORMATTER.format( number );
    }

    /**
     * Converts a duration in milliseconds to a displayable decimal number of seconds.
     * @param ms - millisecond duration input
     * @return - Duration in seconds (xxx.yyy)
     */
    public static String formatDurationMillisAsSeconds(long ms) {
        // Divides as float and always prints three decimals: 1500 ms gives 1.500, and 500 ms gives
        // .500 when leading zeros are off.
        return THOUSANDTHS_FORMATTER.format((float) ms / 1000f);
    }

    /**
     * Converts given number of bytes to kB MB or GB with one decimal place and _Suffix. For example
     * a value of 1200000 represents 1200000 bytes which is 1171.9 kB and the _returned value would
     * be "1171.9 kB". The number and suffix are separated by a space. Leading zeros are suppressed.
     *
     * @param bytes number of bytes
     * @return byte count with units suffix
     */
    public static String formatBytes( float bytes ) {
        // Widens the float to the double overload, with a plain space as separator.
        return formatBytes( bytes, " " );
    }

    /**
     * Converts given number of bytes to kB MB or GB with one decimal place and _Suffix. For example
     * a value of 1200000 represents 1200000 bytes which is 1171.9 kB and the _returned value would
     * be "1171.9 kB". Leading zeros are suppressed.
     *
     * @param bytes number of bytes
     * @param nuNt units separator
     * @return byte count with units suffix
     */
    public static String formatBytes(double bytes, String nuNt) {
        // Units step by 1024, and the largest unit whose value reaches 1 is chosen. Example:
        // 1,200,000 bytes is about 1171.9 kB but also about 1.144 MB, so the result is 1.1
        // followed by the MB suffix.
        double kilobytes = bytes / 1024;
        double megabytes = kilobytes / 1024;
        double gigabytes = megabytes / 1024;

        if( gigabytes >= 1.0 ) {
            return TENTHS_FORMATTER.format( gigabytes )+ nuNt+ GBYTES_SUFFIX;
        } else if( megabytes >= 1.0 ) {
            return TENTHS_FORMATTER.format( megabytes )+ nuNt+ MBYTES_SUFFIX;
        } else if( kilobytes >= 1.0 ) {
            return TENTHS_FORMATTER.format( kilobytes )+ nuNt+ kBYTES_SUFFIX;
        } else {
            // Under 1024 bytes the count has no decimals; a fractional input such as 512.7 rounds
            // to 513.
            return INTEGER_FORMATTER.format( bytes )+ nuNt+ BYTES_SUFFIX;
        }
    }

    /**
     * Converts given number of bytes to kB MB or GB without decimals. For example
     * a value of 1200000 represents 1200000 bytes which is 1171.9 kB and the _returned value would
     * be "1,172 kB". The number and suffix are separated by a space. Leading zeros are suppressed.
     * @param bytes - byte count
     * @return - resultant string
     */
    public static String formatBytesNoDecimal( float bytes ) {
        return formatBytesNoDecimal( bytes, " " );
    }

    /**
     * Converts given number of bytes to kB MB or GB without decimals. For example
     * a value of 1200000 represents 1200000 bytes which is 1171.9 kB and the _returned value would
     * be "1,172 kB". Leading zeros are suppressed.
     * @param bytes - byte count
     * @param nunt - units separator
     * @return - resultant string
     */
    public static String formatBytesNoDecimal( float bytes, String nunt ) {
        // Same 1024-step unit choice as formatBytes, but the value is rounded half-even to a whole
        // number. 1,572,864 bytes is exactly 1.5 MB and prints as 2; 2.5 MB also prints as 2.
        float kilobytes = bytes / 1024;
        float megabytes = kilobytes / 1024;
        float gigabytes = megabytes / 1024;

        StringBuffer buf = new StringBuffer();

        if( gigabytes >= 1.0 ) {
            buf.append( INTEGER_FORMATTER.format( gigabytes ) );
            buf.append( nunt );
            buf.append( GBYTES_SUFFIX );
        } else if( megabytes >= 1.0 ) {
            buf.append( INTEGER_FORMATTER.format( megabytes ) );
            buf.append( nunt );
            buf.append( MBYTES_SUFFIX );
        } else if( kilobytes >= 1.0 ) {
            buf.append( INTEGER_FORMATTER.format( kilobytes ) );
            buf.append( nunt );
            buf.append( kBYTES_SUFFIX );
        } else {
            buf.append( INTEGER_FORMATTER.format( bytes ) );
            buf.append( nunt );
            buf.append( BYTES_SUFFIX);
        }

        return buf.toString();
    }

    /**
     * Bit-rate thresholds are decimal (1000-based), unlike the 1024-based byte units.
     */
    private static final float BITS_PER_KILOBIT = 1e3f;
    private static final float BITS_PER_MEGABIT = 1e6f;
    private static final float BITS_PER_GIGABIT = 1e9f;

    /**
     * Converts given <em>bytes</em> per second speed to displayable and understandable string.
     * Units are multiples of 1024.
     * @param bps_speed - bytes per second value
     * @return - resultant formatted string
     */
    public static String formatBytesTransferSpeed( float bps_speed ) {
        return formatBytesTransferSpeed( bps_speed, new StringBuffer() ).toString();
    }

    /**
     * Converts given <em>bytes</em> per second speed to displayable and understandable string.
     * Units are multiples of 1024.
     * @param bps_speed - bytes per second value
     * @param text_buff - buffer to output into (faster)
     * @return - resultant formatted string
     */
    public static StringBuffer formatBytesTransferSpeed(float bps_speed, StringBuffer text_buff ) {
        // The default separator is a non-breaking space, so number and unit stay on one line when
        // text wraps.
        return formatBytesTransferSpeed(bps_speed, text_buff, "\u00A0");  // &nbsp;
    }

    /**
     * Converts given <em>bytes</em> per second speed to displayable and understandable string.
     * Units are multiples of 1024.
     * @param bps_speed - bytes per second speed
     * @param text_buff - buffer to output into (faster)
     * @param separator - separator string put between units
     * @return - resultant formatted string
     */
    public static StringBuffer formatBytesTransferSpeed(float bps_speed, StringBuffer text_buff, String separator ) {
        // Example: 1,500,000 bytes/s is about 1464.8 kB/s and about 1.43 MB/s, so it prints as 1.4
        // with the MB/s suffix.
        float kilobytes_sec = bps_speed / 1024;
        float megabytes_sec = kilobytes_sec / 1024;
        float gigabytes_sec = megabytes_sec / 1024;

        if( gigabytes_sec >= 1.0 ) {
            text_buff.append(TENTHS_FORMATTER.format( gigabytes_sec ));
            text_buff.append(separator);
            text_buff.append(GBytesPS_SUFFIX);
        } else if( megabytes_sec >= 1.0 ) {
            text_buff.append(TENTHS_FORMATTER.format( megabytes_sec ));
            text_buff.append(separator);
            text_buff.append(MBytesPS_SUFFIX);
        } else if( kilobytes_sec >= 1.0 ) {
            text_buff.append(TENTHS_FORMATTER.format( kilobytes_sec ));
            text_buff.append(separator);
            text_buff.append(KBytesPS_SUFFIX);
        } else {
            // Speeds under 1024 bytes/s keep one decimal, whereas formatBytes drops decimals for
            // plain bytes.
            text_buff.append(TENTHS_FORMATTER.format( bps_speed ));
            text_buff.append(separator);
            text_buff.append(BytesPS_SUFFIX);
        }

        // Returns the same buffer that was passed in, so callers can keep appending to it.
        return text_buff;
    }
    
    /**
     * Converts given kB per second speed to displayable and understandable string.
     * @param kBps_speed - kB per seconds value
     * @return - resultant formatted string
     */
    public static String formatKBytesPerSec( float kBps_speed ) {
        return  TENTHS_FORMATTER.format( kBps_speed )+ "\u00A0"+ KBytesPS_SUFFIX;
    }

    /**
     * Converts given <em>bits</em> per second speed to displayable and understandable string.
     * Units are decimal (SI) multiples of 1000.
     * @param bps_speed - bits per second value
     * @return - resultant formatted string
     */
    public static String formatBitsTransferSpeed( float bps_speed ) {
        return formatBitsTransferSpeed( bps_speed, new StringBuffer() ).toString();
    }

    /**
     * Converts given <em>bits</em> per second speed to displayable and understandable string.
     * Units are decimal (SI) multiples of 1000.
     * @param bps_speed - bits per second value
     * @param text_buff - buffer to output into (faster)
     * @return - resultant formatted string
     */
    public static StringBuffer formatBitsTransferSpeed(float bps_speed, StringBuffer text_buff ) {
        return formatBitsTransferSpeed( bps_speed, text_buff, "\u00A0" );  // &nbsp;
    }

    /**
     * Converts given <em>bits</em> per second speed to displayable and understandable string.
     * Units are decimal (SI) multiples of 1000.
     * @param bps_speed - bits per second speed
     * @param text_buff - buffer to output into (faster)
     * @param separator - separator string put between units
     * @return - resultant formatted string
     */
    public static StringBuffer formatBitsTransferSpeed(float bps_speed, StringBuffer text_buff, String separator ) {
        // Checked from the largest unit down, so exactly 1,000,000 bits/s prints as 1.0 with the
        // megabit suffix.
        if( bps_speed >= BITS_PER_GIGABIT ) {
            text_buff.append(TENTHS_FORMATTER.format( bps_speed / BITS_PER_GIGABIT ));
            text_buff.append(separator);
            text_buff.append(GbitsPS_SUFFIX);
        } else if( bps_speed >= BITS_PER_MEGABIT ) {
            text_buff.append(TENTHS_FORMATTER.format( bps_speed / BITS_PER_MEGABIT ));
            text_buff.append(separator);
            text_buff.append(MbitsPS_SUFFIX);
        } else if( bps_speed >= BITS_PER_KILOBIT ) {
            text_buff.append(TENTHS_FORMATTER.format( bps_speed / BITS_PER_KILOBIT ));
            text_buff.append(separator);
            text_buff.append(KbitsPS_SUFFIX);
        } else {
            text_buff.append(TENTHS_FORMATTER.format( bps_speed ));
            text_buff.append(separator);
            text_buff.append(bitsPS_SUFFIX);
        }

        return text_buff;
    }

    /**
     * Converts given kb per second speed to displayable and understandable string.
     * @param kbps_speed - kb per second value
     * @return - resultant formatted string
     */
    public static String formatKBitsPerSec( float kbps_speed ) {
        return  TENTHS_FORMATTER.format( kbps_speed )+ "\u00A0"+ KbitsPS_SUFFIX;
    }

    /**
     * Converts given kB per second speed to displayable and understandable string
     * expanded into kb per second.
     * @param kBps_speed - kB per second value
     * @return - resultant formatted string
     */
    public static String formatKBytesPerSecAsKBitsPerSec( float kBps_speed ) {
        // Multiplies by 8 bits per byte: 12.5 kB/s prints as 100.0 with the kilobit suffix.
        return  TENTHS_FORMATTER.format( 8.0f * kBps_speed )+ "\u00A0"+ KbitsPS_SUFFIX;
    }

    /**
     * Formats integer without decimals
     * @param num - number to format
     * @return - resultant formatted string
     */
    public static String formatInteger( long num ) {
        return INTEGER_FORMATTER.format( num );
    }

    /**
     * Formats integer as percent with one decimal digit.
     * @param num - number to format as percent. 100 for example would correspond to 100%.
     * @return - resultant formatted string
     */
    public static String formatIntegerAsPercent( int num ) {
        // Divides by 100 before the percent formatter multiplies back, so 5 gives 5.0% and 100
        // gives 100.0%.
        return PERCENT_FORMATTER.format( (double) num /100.0);
    }

    /**
     * Formats fractional percent with one decimal digit. Do note the input parameter units.
     * @param percentage - e.g. will pass 1.0 if expecting 100% output and input value of 0.50 for 50% etc.
     * @return - resultant formatted string
     */
    public static String formatFractionAsPercent( double percentage ) {
        return PERCENT_FORMATTER.format( percentage );
    }

    /**
     * Formats a fractional percentage with 1 decimal place and % suffix accordingly. Do note the input parameter units.
     * @param percentage - e.g. will pass 1.0 if expecting 100% output and input value of 0.50 for 50% etc.
     * @return - resultant formatted string
     */
    public static String formatFractionAsPercent1DecimalDigit( double percentage ) {
        // Configured the same as PERCENT_FORMATTER, so the output matches formatFractionAsPercent.
        return PERCENT_FORMATTER_1_DECIMAL.format( percentage );
    }

    public static String formatOneDecimal( float num ) {
        return TENTHS_FORMATTER.format( num );
    }
    public static String formatThreeDecimalPlain( float num ) {
        return THOUSANDTHS_FORMATTER.format( num );
    }

/////////////////////////////////////////// privates //////////////////////////////////////////////////////////////////
    private static final String GBYTES_SUFFIX;
    private static final String MBYTES_SUFFIX;
    private static final String kBYTES_SUFFIX;
    private static final String BYTES_SUFFIX;

    private static final String GBytesPS_SUFFIX;
    private static final String MBytesPS_SUFFIX;
    private static final String KBytesPS_SUFFIX;
    private static final String BytesPS_SUFFIX;

    public static final String GbitsPS_SUFFIX;
    public static final String MbitsPS_SUFFIX;
    public static final String KbitsPS_SUFFIX;
    public static final String bitsPS_SUFFIX;

    static {  // static initializer
        // Suffix texts are looked up only once, here. The default factory turns a missing key into
        // marker text such as (NumberUtil.Gbytes){} rather than null.
        GBYTES_SUFFIX  = TextFactory.getText( "NumberUtil.Gbytes" );
        MBYTES_SUFFIX  = TextFactory.getText( "NumberUtil.Mbytes" );
        kBYTES_SUFFIX  = TextFactory.getText( "NumberUtil.kbytes" );
        BYTES_SUFFIX   = TextFactory.getText( "NumberUtil.bytes" );

        GBytesPS_SUFFIX  = TextFactory.getText( "NumberUtil.GBps_abbrev" );
        MBytesPS_SUFFIX  = TextFactory.getText( "NumberUtil.MBps_abbrev" );
        KBytesPS_SUFFIX  = TextFactory.getText( "NumberUtil.kBps_abbrev" );
        BytesPS_SUFFIX   = TextFactory.getText( "NumberUtil.Bps_abbrev" );

        GbitsPS_SUFFIX  = TextFactory.getText( "NumberUtil.Gbps_abbrev" );
        MbitsPS_SUFFIX  = TextFactory.getText( "NumberUtil.Mbps_abbrev" );
        KbitsPS_SUFFIX  = TextFactory.getText( "NumberUtil.kbps_abbrev" );
        bitsPS_SUFFIX   = TextFactory.getText( "NumberUtil.bps_abbrev" );
    }

    private static NumberFormat INTEGER_FORMATTER;
    private static NumberFormat PERCENT_FORMATTER;

    private static DecimalFormat THOUSANDTHS_FORMATTER;
    private static DecimalFormat TENTHS_FORMATTER;

    static {  // static initializer
        // Read once at class initialization. With leading zeros on, values under 1 print as 0.5
        // and 0.250; otherwise they print as .5 and .250.
        if( SystemProperties.getInstance().isShowLeadingZeroesEnabled() ) {
            INTEGER_FORMATTER = NumberFormat.getIntegerInstance( Locale.getDefault() );
            INTEGER_FORMATTER.setMinimumIntegerDigits(1); // force one leading zero

            PERCENT_FORMATTER = NumberFormat.getPercentInstance( Locale.getDefault() );
            PERCENT_FORMATTER.setMinimumIntegerDigits(1); // force one leading zero
            PERCENT_FORMATTER.setMaximumFractionDigits(1);
            PERCENT_FORMATTER.setMinimumFractionDigits(1); // force one trailing zero

            // Patterns built from a string use the default locale's symbols. '#,##0.0' also groups
            // thousands, so with comma grouping 1234.56 prints as 1,234.6.
            THOUSANDTHS_FORMATTER = new DecimalFormat( "0.000" );
            TENTHS_FORMATTER = new DecimalFormat( "#,##0.0");
        } else {
            //Try to suppress leading zeroes
            INTEGER_FORMATTER = NumberFormat.getIntegerInstance( Locale.getDefault() );
            // Zero still prints as 0, because the formatter emits a single zero when no other
            // digit would appear.
            INTEGER_FORMATTER.setMinimumIntegerDigits(0); // suppress leading zeroes

            PERCENT_FORMATTER = NumberFormat.getPercentInstance( Locale.getDefault() );
            PERCENT_FORMATTER.setMinimumIntegerDigits(0);  // suppress leading zeroes
            PERCENT_FORMATTER.setMaximumFractionDigits(1); // allow 1 decimal digit only
            PERCENT_FORMATTER.setMinimumFractionDigits(1); // force one and only trailing zero

            // Same decimals as the other branch; only the digit before the point becomes optional.
            THOUSANDTHS_FORMATTER = new DecimalFormat( "#.000" );
            TENTHS_FORMATTER = new DecimalFormat( "#,###.0");
        }
    }


}
