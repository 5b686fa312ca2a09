/*
 * Turns raw numbers into display strings: byte sizes and byte rates are scaled in steps of 1024,
 * bit rates in steps of 1000, and there are helpers for percentages, integers and fixed decimals.
 * Every method formats through static formatters that the static initializers build once, when the
 * class is initialized. SHOW_LEADING_ZEROS is read only at that moment, so later assignments to it
 * do not change any formatter. Unit suffixes are looked up through TextFactory as the class
 * initializes; a missing key yields TextFactory's marker text instead of an error.
 */
package com.aldelix.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Useful utility method for manipulating numeric entities.
 */
public class NumberUtil
{
	/** When true, forces a leading 0 in reports */
	public static boolean SHOW_LEADING_ZEROS = true;

    /**
     * Format one of the readings with a unit of bytes. 
     */
    public static String formatBytes(float bytes)
    {
        // The float is widened to double, and a plain space separates the number from the unit.
        return formatBytes(bytes, " ");
    }

    /**
     * Format one of the readings with a unit of bytes. 
     */
    public static String formatBytes(double bytes, String separator)
    {
        // Each step divides by 1024. For 1,572,864 bytes, k_bytes is 1536, M_bytes is 1.5 and
        // G_bytes is about 0.0015, so the MB branch produces "1.5" plus the MB suffix.
        double k_bytes = bytes / 1024;
        double M_bytes = k_bytes / 1024;
        double G_bytes = M_bytes / 1024;
        // The largest unit is tested first, so the first unit whose value reaches 1 wins. Values
        // below 1024 and negative values fail every test and fall through to the plain byte
        // branch.
        if (G_bytes >= 1.0) {
            return TENTHS_FORMATTER.format(G_bytes) + separator + GBYTES_SUFFIX;
        }
        else if (M_bytes >= 1.0)
        {
            return TENTHS_FORMATTER.format(M_bytes) + separator + MBYTES_SUFFIX;
        }
        else if (k_bytes >= 1.0)
        {
            return TENTHS_FORMATTER.format(k_bytes) + separator + kBYTES_SUFFIX;
        }
        else {
            // Plain bytes use the integer formatter, so a fractional count is rounded to a whole
            // number and grouped by the default locale, as in "1,023".
            return INTEGER_FORMATTER.format(bytes) + separator + BYTES_SUFFIX;
        }
    }

    /**
     * Format one of the readings with a unit of bytes. 
     * Use the no decimal format followed by units
     */
    public static String formatBytesNoDecimal(float bytes)
    {
        // This overload adds a plain space as the separator.
        return formatBytesNoDecimal(bytes, " ");
    }

    /**
     * Format one of the readings with a unit of bytes. 
     * Use the no decimal format, then the separator, then the units.
     */
    public static String formatBytesNoDecimal(float bytes, String separator)
    {
        // This matches formatBytes, but each unit is rounded to a whole number. The integer
        // instance rounds half-even, so 1,610,612,736 bytes (1.5 GB) shows as "2", while 2.5 GB
        // would show as "2".
        float k_bytes = bytes / 1024;
        float M_bytes = k_bytes / 1024;
        float G_bytes = M_bytes / 1024;
        StringBuffer buf = new StringBuffer();
        if (G_bytes >= 1.0F) {
        	buf.append(INTEGER_FORMATTER.format(G_bytes)).append(separator).append(GBYTES_SUFFIX);
        }
        else if (M_bytes >= 1.0F)
        {
        	buf.append(INTEGER_FORMATTER.format(M_bytes)).append(separator).append(MBYTES_SUFFIX);
        }
        else if (k_bytes >= 1.0F)
        {
        	buf.append(INTEGER_FORMATTER.format(k_bytes)).append(separator).append(kBYTES_SUFFIX);
        }
        else {
        	buf.append(INTEGER_FORMATTER.format(bytes)).append(separator).append(BYTES_SUFFIX);
        }
        return buf.toString();
    }

    /**
     * This fills a fresh buffer through the overload chain and converts the result to a String.
     */
    public static String formatBytesTransferSpeed(float bytes_per_second)
    {
        return formatBytesTransferSpeed(bytes_per_second, new StringBuffer()).toString();
    }
    
    public static StringBuffer formatBytesTransferSpeed(float bytes_per_second, StringBuffer buf)
    {
        // The default separator is a non-breaking space, which keeps the number and its unit
        // together on one line.
        return formatBytesTransferSpeed(bytes_per_second, buf, "\u00a0");
    }
    
    /**
     * This appends to the caller's buffer and returns that same buffer, so calls can be chained.
     * Unlike formatBytes, every branch uses one decimal place.
     */
    public static StringBuffer formatBytesTransferSpeed(float bytes_per_second, StringBuffer buf, String units_buffer)
    {
        float k_bytes = bytes_per_second / 1024;
        float M_bytes = k_bytes / 1024;
        float G_bytes = M_bytes / 1024;
        if (G_bytes >= 1.0F) {
            buf.append(TENTHS_FORMATTER.format(G_bytes)).append(units_buffer).append(GBytesPS_SUFFIX);
        }
        else if (M_bytes >= 1.0F)
        {
            buf.append(TENTHS_FORMATTER.format(M_bytes)).append(units_buffer).append(MBytesPS_SUFFIX);
        }
        else if (k_bytes >= 1.0F)
        {
            buf.append(TENTHS_FORMATTER.format(k_bytes)).append(units_buffer).append(KBytesPS_SUFFIX);
        }
        else {
            // Rates under 1 kB/s still get a tenth digit, so 512 B/s becomes "512.0".
            buf.append(TENTHS_FORMATTER.format(bytes_per_second)).append(units_buffer).append(BytesPS_SUFFIX);
        }
        return buf;
    }

    /**
     * The value is formatted as given, without dividing by 1024, and then labelled with the kB/s
     * suffix.
     */
    public static String formatKBytesPerSec(float bytes_per_second)
    {
        return new StringBuilder().append(TENTHS_FORMATTER.format(bytes_per_second)).append('\u00a0').append(KBytesPS_SUFFIX).toString();
    }

    public static String formatBitsTransferSpeed(float bits_per_second)
    {
        // This builds the result in a fresh buffer, as formatBytesTransferSpeed does.
        return formatBitsTransferSpeed(bits_per_second, new StringBuffer()).toString();
    }
    
    public static StringBuffer formatBitsTransferSpeed(float bits_per_second, StringBuffer buf)
    {
        return formatBitsTransferSpeed(bits_per_second, buf, "\u00a0");
    }
    
    public static StringBuffer formatBitsTransferSpeed(float bits_per_second, StringBuffer buf, String units_buffer)
    {
        // Bit rates use decimal thresholds. For 1,500,000 bits/s the Gbit test fails and the Mbit
        // test passes, giving "1.5 Mb/s" in the suffix's wording.
        if (bits_per_second >= BITS_PER_GIGABIT)
        {
            buf.append(TENTHS_FORMATTER.format(bits_per_second / BITS_PER_GIGABIT)).append(units_buffer).append(GbitsPS_SUFFIX);
        }
        else if (bits_per_second >= BITS_PER_MEGABIT)
        {
            buf.append(TENTHS_FORMATTER.format(bits_per_second / BITS_PER_MEGABIT)).append(units_buffer).append(MbitsPS_SUFFIX);
        }
        else if (bits_per_second >= BITS_PER_KILOBIT)
        {
            buf.append(TENTHS_FORMATTER.format(bits_per_second / BITS_PER_KILOBIT)).append(units_buffer).append(KbitsPS_SUFFIX);
        }
        else {
            buf.append(TENTHS_FORMATTER.format(bits_per_second)).append(units_buffer).append(bitsPS_SUFFIX);
        }
        return buf;
    }

    public static String formatKBitsPerSec(float k_bits_per_second)
    {
        // No scaling happens here: the number is already in kilobits and only gets one decimal
        // place and the suffix.
        return TENTHS_FORMATTER.format(k_bits_per_second) + '\u00a0' + KbitsPS_SUFFIX;
    }

    public static String formatKBytesPerSecAsKBitsPerSec(float k_bytes_per_second)
    {
        // Multiplying by 8 turns kilobytes into kilobits while keeping the kilo prefix, so 12.5
        // kB/s becomes "100.0".
        return TENTHS_FORMATTER.format(k_bytes_per_second * 8) + '\u00a0' + KbitsPS_SUFFIX;
    }

    public static String formatOneDecimal(float num)
    {
        // For example, 2.345 gives "2.3", with thousands grouped as in "1,234.6".
        return TENTHS_FORMATTER.format(num);
    }

    public static String formatThreeDecimalPlain(float num)
    {
        // Exactly three decimals are shown, so 2.5 gives "2.500".
        return THOUSANDTHS_FORMATTER.format(num);
    }

    public static String formatInteger(long i)
    {
        return INTEGER_FORMATTER.format(i);
    }
    
    /**
     * Format a whole-number percentage (e.g. 42 for 42%) with one decimal place.
     * @param number Percentage value
     */
    public static String formatIntegerAsPercent(int number)
    {
        // The percent formatter expects a fraction.
        return PERCENT_FORMATTER.format(number / 100.0);
    }

    /**
     * Format as a percentage with one decimal place.  This is
     * the preferred format of percentages.
     * @param value Double precision value
     */
    public static String formatFractionAsPercent(double value)
    {
        // The percent instance multiplies by 100 before formatting, so 0.1234 becomes "12.3%"; the
        // symbol's placement depends on the default locale.
        return PERCENT_FORMATTER.format(value);
    }

    public static String formatFractionAsPercentNoDecimalDigit(double value)
    {
        // 0.126 is shown as "13%".
        return PERCENT_FORMATTER_0_DECIMAL.format(value);
    }

    public static String formatFractionAsPercent1DecimalDigit(double value)
    {
        // Like 8.0%, 0.9%
        return PERCENT_FORMATTER_1_DECIMAL.format(value);
    }

    /**
     * Same as {@link #formatFractionAsPercent1DecimalDigit(double)}, except the .0 decimal point is elided if present.
     * @param value
     * @return Formatted percent with zero or one decimal places, like 32%, 0.9%
     */
    public static String formatFractionAsPercent1DecimalDigitOptional(double value)
    {
        // Like 8%, 0.9%
        return PERCENT_FORMATTER_1_DECIMAL_OPT.format(value);
    }

    /**
     * 0.34567 is shown as "34.57%".
     */
    public static String formatFractionAsPercent2DecimalDigit(double value)
    {
        // Like 8.00%, 34.57%
        return PERCENT_FORMATTER_2_DECIMAL.format(value);
    }
    
    public static String formatInteger(Number value)
    {
        // Any Number subtype is accepted, and fractional values are rounded to whole numbers.
        return INTEGER_FORMATTER.format(value);
    }
    
    /**
     * Format a duration to an easily readable value
     * @param millis as a long
     * @return a duration is seconds as a printable string
     */
    public static String formatDurationMillisAsSeconds( long millis )
    {
        // Milliseconds are divided by 1000 in float arithmetic, so 1234 becomes "1.234".
        return THOUSANDTHS_FORMATTER.format( millis / 1000.0f );
    }

    /**
     * This field is created at its declaration, before the static block below runs. The other
     * percent formatters are assigned inside that block.
     */
    private static NumberFormat PERCENT_FORMATTER_0_DECIMAL = NumberFormat.getPercentInstance(Locale.getDefault());
    private static NumberFormat PERCENT_FORMATTER_1_DECIMAL;
    private static NumberFormat PERCENT_FORMATTER_1_DECIMAL_OPT;
	private static NumberFormat PERCENT_FORMATTER_2_DECIMAL;
    static {
        PERCENT_FORMATTER_0_DECIMAL.setMaximumFractionDigits(0);
        PERCENT_FORMATTER_0_DECIMAL.setMinimumFractionDigits(0);
        PERCENT_FORMATTER_0_DECIMAL.setMinimumIntegerDigits(1);

        PERCENT_FORMATTER_1_DECIMAL = NumberFormat.getPercentInstance(Locale.getDefault());
        PERCENT_FORMATTER_1_DECIMAL.setMaximumFractionDigits(1);
        PERCENT_FORMATTER_1_DECIMAL.setMinimumFractionDigits(1);
        // With zero minimum integer digits, 0.005 formats as ".5%"; with leading zeros on, it
        // formats as "0.5%".
        if (SHOW_LEADING_ZEROS)
        {
        	PERCENT_FORMATTER_1_DECIMAL.setMinimumIntegerDigits(1);
        }
        else
        {
        	PERCENT_FORMATTER_1_DECIMAL.setMinimumIntegerDigits(0);
        }
        // A minimum of zero fraction digits drops a trailing ".0", so 0.08 gives "8%" while 0.009
        // gives "0.9%".
        PERCENT_FORMATTER_1_DECIMAL_OPT = NumberFormat.getPercentInstance(Locale.getDefault());
        PERCENT_FORMATTER_1_DECIMAL_OPT.setMaximumFractionDigits(1);
        PERCENT_FORMATTER_1_DECIMAL_OPT.setMinimumFractionDigits(0);
        if (SHOW_LEADING_ZEROS)
        {
        	PERCENT_FORMATTER_1_DECIMAL_OPT.setMinimumIntegerDigits(1);
        }
        else
        {
        	PERCENT_FORMATTER_1_DECIMAL_OPT.setMinimumIntegerDigits(0);
        }

        PERCENT_FORMATTER_2_DECIMAL = NumberFormat.getPercentInstance(Locale.getDefault());
        PERCENT_FORMATTER_2_DECIMAL.setMaximumFractionDigits(2);
        PERCENT_FORMATTER_2_DECIMAL.setMinimumFractionDigits(2);
        if (SHOW_LEADING_ZEROS)
        {
        	PERCENT_FORMATTER_2_DECIMAL.setMinimumIntegerDigits(1);
        }
        else
        {
        	PERCENT_FORMATTER_2_DECIMAL.setMinimumIntegerDigits(0);
        }       
    }

    /**
     * These lookups run during class initialization, in declaration order, after the percent block
     * and before the remaining formatter blocks.
     */
    private static final String GBYTES_SUFFIX = TextFactory.getText("NumberUtil.Gbytes");
    private static final String MBYTES_SUFFIX = TextFactory.getText("NumberUtil.Mbytes");
    private static final String kBYTES_SUFFIX = TextFactory.getText("NumberUtil.kbytes");
    private static final String BYTES_SUFFIX = TextFactory.getText("NumberUtil.bytes");
    private static final String GBytesPS_SUFFIX = TextFactory.getText("NumberUtil.GBps_abbrev");
    private static final String MBytesPS_SUFFIX = TextFactory.getText("NumberUtil.MBps_abbrev");
    private static final String KBytesPS_SUFFIX = TextFactory.getText("NumberUtil.kBps_abbrev");
    private static final String BytesPS_SUFFIX = TextFactory.getText("NumberUtil.Bps_abbrev");
    public static final String GbitsPS_SUFFIX = TextFactory.getText("NumberUtil.Gbps_abbrev");
    public static final String MbitsPS_SUFFIX = TextFactory.getText("NumberUtil.Mbps_abbrev");
    public static final String KbitsPS_SUFFIX = TextFactory.getText("NumberUtil.kbps_abbrev");
    public static final String bitsPS_SUFFIX = TextFactory.getText("NumberUtil.bps_abbrev");
    
    /**
     * Both branches build the same integer instance and differ only in the minimum number of
     * integer digits.
     */
    private static NumberFormat INTEGER_FORMATTER;
    static {
    	if (SHOW_LEADING_ZEROS)
    	{
	        INTEGER_FORMATTER = NumberFormat.getIntegerInstance(Locale.getDefault());
	        INTEGER_FORMATTER.setMinimumIntegerDigits(1);
    	}
    	else
    	{
	        INTEGER_FORMATTER = NumberFormat.getIntegerInstance(Locale.getDefault());
	        INTEGER_FORMATTER.setMinimumIntegerDigits(0);
    	}
    }
    /**
     * This is configured like PERCENT_FORMATTER_1_DECIMAL, with exactly one fraction digit.
     */
    private static NumberFormat PERCENT_FORMATTER;
    static {
    	if (SHOW_LEADING_ZEROS)
    	{
	        PERCENT_FORMATTER = NumberFormat.getPercentInstance(Locale.getDefault());
	        PERCENT_FORMATTER.setMinimumIntegerDigits(1);
	        PERCENT_FORMATTER.setMaximumFractionDigits(1);
	        PERCENT_FORMATTER.setMinimumFractionDigits(1);
    	}
    	else
    	{
	        PERCENT_FORMATTER = NumberFormat.getPercentInstance(Locale.getDefault());
	        PERCENT_FORMATTER.setMinimumIntegerDigits(0);
	        PERCENT_FORMATTER.setMaximumFractionDigits(1);
	        PERCENT_FORMATTER.setMinimumFractionDigits(1);
    	}
    }
    private static DecimalFormat THOUSANDTHS_FORMATTER;
    static {
    	if (SHOW_LEADING_ZEROS)
    	{
	        // The "0" forces a leading digit: 0.5 gives "0.500", while the "#.000" pattern gives
	        // ".500". Neither pattern groups thousands.
	        THOUSANDTHS_FORMATTER = new DecimalFormat("0.000");
    	}
    	else
    	{
	        THOUSANDTHS_FORMATTER = new DecimalFormat("#.000");
    	}
    }
    private static DecimalFormat TENTHS_FORMATTER;
    static {
    	if (SHOW_LEADING_ZEROS)
    	{
	        // The pattern groups thousands and forces a units digit, so 0.5 gives "0.5". The
	        // alternative pattern gives ".5".
	        TENTHS_FORMATTER = new DecimalFormat("#,##0.0");
    	}
    	else
    	{
	        TENTHS_FORMATTER = new DecimalFormat("#,###.0");
    	}
    }
    // Bit rates use decimal (power of 10) units, while byte sizes and byte
    // rates above use binary (power of 2) units.
    private static final float BITS_PER_KILOBIT = 1000.0F;  
    /**
     * These limits are floats, so the comparisons in formatBitsTransferSpeed happen in float
     * arithmetic.
     */
    private static final float BITS_PER_MEGABIT = 1000000.0F;
    private static final float BITS_PER_GIGABIT = 1000000000.0F;
}
