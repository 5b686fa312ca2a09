package com.aldelix.util;

import com.dalvinia.util.Duration;

import java.io.PrintWriter;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Provides date/time formatting and other date/time-related utility functions.
 */
public class DateUtil
{
	/**
     * Returns a string representation of the difference between dateA and
     * dateB.
     */
	public static String getDurationString(Date dateA, Date dateB)
	{
		// Positive when dateA is later.
		return toString(dateA.getTime() - dateB.getTime());
	}

    public static String toString(long duration)
	{
        // Gives mm:ss independent of the time zone; whole hours are counted in the minutes.
        // Worked: 125000 ms gives "02:05" and 7200000 ms gives "120:00".
        return String.format("%02d:%02d", duration / 60000L, (duration / 1000L) % 60L);
	}

	public static Date parseSimpleDate(String date_string) throws ParseException
    {
        synchronized (SIMPLE_DATE_FORMAT)
        {
            return SIMPLE_DATE_FORMAT.parse(date_string);
        }
    }

    public static String toSimpleDateString(Date date)
    {
        synchronized (SIMPLE_DATE_FORMAT)
        {
            return SIMPLE_DATE_FORMAT.format(date);
        }
    }

    public static Date parseSimpleDateUS(String date_string) throws ParseException
    {
        synchronized (SIMPLE_DATE_FORMAT_US)
        {
            return SIMPLE_DATE_FORMAT_US.parse(date_string);
        }
    }

    public static String toSimpleDateStringUS(Date date)
    {
        synchronized (SIMPLE_DATE_FORMAT_US)
        {
            return SIMPLE_DATE_FORMAT_US.format(date);
        }
    }

	public static Date parseSimpleDateTimeUS(String date_time_string)
		throws ParseException
	{
		synchronized (SIMPLE_DATE_TIME_FORMAT_US)
		{
			return SIMPLE_DATE_TIME_FORMAT_US.parse(date_time_string);
		}
	}

	public static String toSimpleDateTimeStringUS(Date date_time)
	{
		synchronized (SIMPLE_DATE_TIME_FORMAT_US)
		{
			return SIMPLE_DATE_TIME_FORMAT_US.format(date_time);
		}
	}

	public static long parseSimpleDurationString(String str)
	{
		long multiplier;
		boolean has_suffix;

		// Suffix m, h or d selects minutes, hours or days; with no suffix the number is taken as
		// days. Worked: "90m" gives 5400000 and "3" gives 259200000.
		if (str.endsWith("m"))
		{
			multiplier = (long)com.aldelix.util.DateUtil.MILLISPERMINUTE;
			has_suffix = true;
		}
		else if (str.endsWith("h"))
		{
			multiplier = (long)com.aldelix.util.DateUtil.MILLISPERHOUR;
			has_suffix = true;
		}
		else if (str.endsWith("d"))
		{
			multiplier = (long)com.aldelix.util.DateUtil.MILLIS_PER_DAY;
			has_suffix = true;
		}
		else
		{
			multiplier = (long)com.aldelix.util.DateUtil.MILLIS_PER_DAY;
			has_suffix = false;
		}

		if (has_suffix)
		{
			str = str.substring(0, str.length() - 1);
		}

		// Long.parseLong throws NumberFormatException for an empty or non-numeric remainder, as
		// with "" or "h". A leading sign is accepted.
		return Long.parseLong(str) * multiplier;
	}

    public static String toSimpleSecondsString(long millis)
    {
        // Worked: 1234 ms gives "1.23" followed by the localized "sec" text. The decimal separator
        // follows the default locale.
        return String.format("%3.2f %s", ((float)millis) / 1000f, TextFactory.getText("sec"));
    }

    public static String toSimpleDurationString(long millis)
	{
		// Uses the largest unit that divides the value exactly: 5400000 gives "90m", 86400000
		// gives "1d", and 0 gives "0d".
		if ((millis % (long)com.aldelix.util.DateUtil.MILLIS_PER_DAY) == 0)
		{
			return Long.toString(millis /
				(long)com.aldelix.util.DateUtil.MILLIS_PER_DAY) + "d";
		}
		else if ((millis % (long)com.aldelix.util.DateUtil.MILLISPERHOUR) == 0)
		{
			return Long.toString(millis /
				(long)com.aldelix.util.DateUtil.MILLISPERHOUR) + "h";
		}
		else if ((millis % (long)com.aldelix.util.DateUtil.MILLISPERMINUTE) == 0)
		{
			return Long.toString(millis /
				(long)com.aldelix.util.DateUtil.MILLISPERMINUTE) + "m";
		}
		else if (millis >= (long)com.aldelix.util.DateUtil.MILLIS_PER_DAY)
		{
			// No unit divides exactly from here on, so the value is truncated to the largest unit
			// it reaches: 5430000 ms gives "1h" and 90000 ms gives "1m".
			return Long.toString(millis /
				(long)com.aldelix.util.DateUtil.MILLIS_PER_DAY) + "d";
		}
		else if (millis >= (long)com.aldelix.util.DateUtil.MILLISPERHOUR)
		{
			return Long.toString(millis /
				(long)com.aldelix.util.DateUtil.MILLISPERHOUR) + "h";
		}
		else
		{
			return Long.toString(millis /
				(long)com.aldelix.util.DateUtil.MILLISPERMINUTE) + "m";
		}
	}

    private static DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * The _US formats fix the locale so the text does not vary with the default locale;
     * SIMPLE_DATE_FORMAT uses the default locale.
     */
    private static DateFormat SIMPLE_DATE_FORMAT_US = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	/**
	 * z writes the name of the default time zone.
	 */
	private static DateFormat SIMPLE_DATE_TIME_FORMAT_US = new SimpleDateFormat(
		"MM/dd/yyyy HH:mm:ss z", Locale.US);

	/**
	 * Stored as float. The values 1000, 60000, 3600000 and 86400000 are all exact, and callers
	 * cast them to long.
	 */
	public static final float MILLISPERSECOND = 1000F;
    public static final float MILLISPERMINUTE = MILLISPERSECOND * 60F;
    public static final float MILLISPERHOUR   = MILLISPERMINUTE * 60F;
	public static final float MILLIS_PER_DAY  = MILLISPERHOUR * 24F;


	/**
	* Constants used to represent time output formats: LONG, MEDIUM_LONG,
	* MEDIUM, SHORT_HUNDREDTHS, SHORT_TENTHS and SHORT_MILLIS.
	*/
	public static final int LONG              = 1;
	/**
	 * Only compared for equality; the numbers carry no order.
	 */
	public static final int MEDIUM_LONG       = 4;
	public static final int MEDIUM            = 3;
	public static final int SHORT_HUNDREDTHS  = 0;
	public static final int SHORT_TENTHS      = 5;
	public static final int SHORT_MILLIS      = 2;

	/**
	 * Formats the date part of a given date in the long style of the default locale.
	 */
	public static String toDateStringLong(Date date)
	{
		TimeZone current_time_zone = TimeZone.getDefault();
		DateFormat date_format = DateFormat.getDateInstance(DateFormat.LONG);
		date_format.setTimeZone(current_time_zone);
		return date_format.format(date).trim();
	}


	//////////////////////////////////////////////////////////////////////
	// ELAPSED TIME FORMATTING METHODS
	//////////////////////////////////////////////////////////////////////

	/**
	* Formats an elapsed time in the given style, showing leading zeros.
	* @param elapsed_time The time which elapsed in milliseconds.
	* @param style A style constant such as <B>com.aldelix.util.DateUtil.LONG</B>
	* 			or <B>com.aldelix.util.DateUtil.MEDIUM_LONG </B>
	* @return The formatted elapsed time
	*/
	public static String toElapsedTimeString(long elapsed_time, int style)
	{
		return (internalToDurationString(elapsed_time, style, null, true).toString());
	}

	public static StringBuffer toElapsedTimeString(long millis, int style, StringBuffer sb)
	{
		return internalToDurationString(millis, style, sb, true);
	}

	/**
	* The duration is formatted according to style specified. Leading zeros
	* of the first component are shown only if SHOW_LEADING_ZEROS is set.
	*
	* @param duration the duration in milliseconds
	* @param style formatting specified  as a style constant
	* @return the formatted string of the given duration
	*/
	public static StringBuffer toDurationString(long duration, int style, StringBuffer sb)
	{
		// Unlike toElapsedTimeString, which always pads, this reads the global SHOW_LEADING_ZEROS
		// on every call.
		return internalToDurationString(duration, style, sb, SHOW_LEADING_ZEROS);
	}

	/**
	 * Public and mutable; changing it alters every later toDurationString call in the process.
	 */
	public static boolean SHOW_LEADING_ZEROS = false;

	/**
	 * Appends the value, left-padded with zeros to the given width if requested.
	 */
	private static void appendZeroLeadValue(StringBuffer strbuf, long lPos,
									 int iStrlen, boolean bLeadZero)
	{
		// One '0' is added for each of 10, 100, ... up to 10^(width-1) that exceeds the value. So
		// 5 at width 3 gives "005" and 0 at width 2 gives "00". Values wider than the width are
		// appended whole, e.g. 125 at width 2.
		long lDiv = 1L;
		while (bLeadZero && --iStrlen > 0)
		{
			lDiv *= 10;
			if (lDiv > lPos)
				strbuf.append('0');
		}
		strbuf.append(lPos);
	}

	private static StringBuffer internalToDurationString(long elapsed_time,
			int style, StringBuffer sb, boolean show_leading_zeros)
	{
		StringBuffer durationBuffer;

		if(sb != null)
		{
			// Capacity hint only; longer output still fits because the buffer grows.
			sb.ensureCapacity(sb.length() + 9);
			durationBuffer = sb;
		}
		else
		{
			durationBuffer = new StringBuffer(9);
		}

		// A negative duration is written as '-' followed by the format of its magnitude.
		if(elapsed_time < 0L)
		{
			durationBuffer.append("-");
			elapsed_time = -1 * elapsed_time;
		}

		long hrs  = 0L;
		// determine the hours if necessary
		if (style == com.aldelix.util.DateUtil.LONG ||
			style == com.aldelix.util.DateUtil.MEDIUM_LONG )
		{
			hrs  = elapsed_time / Duration.Unit.HOURS.getMilliSeconds();
			elapsed_time = elapsed_time %
				Duration.Unit.HOURS.getMilliSeconds();
		}
		// Styles other than LONG and MEDIUM_LONG never split off hours, so minutes can exceed 59:
		// 7500000 ms in MEDIUM gives "125:00".
		long mins = elapsed_time / Duration.Unit.MINUTES
								.getMilliSeconds();
		long mins_remainder = elapsed_time %
						Duration.Unit.MINUTES.getMilliSeconds();
		long secs = mins_remainder / Duration.Unit.SECONDS
								.getMilliSeconds();
		long millis       = mins_remainder % Duration.Unit.SECONDS
										.getMilliSeconds();
		// append the hours
		if ( (style == com.aldelix.util.DateUtil.LONG && show_leading_zeros) ||
			 hrs != 0L)
		{
			// Hours appear for LONG when padding is on, or whenever they are nonzero. Once any
			// field is written, show_leading_zeros becomes true, so every later field is padded to
			// two digits.
			appendZeroLeadValue(durationBuffer, hrs, 2, show_leading_zeros);
			durationBuffer.append(':');
			show_leading_zeros = true;
		}

		// append the minutes if there are any
		if ((show_leading_zeros || mins != 0L))
		{
			appendZeroLeadValue(durationBuffer, mins, 2, show_leading_zeros);
			durationBuffer.append(':');
			show_leading_zeros = true;
		}

		// Seconds are always written for LONG. Other styles skip them while they are zero and
		// nothing larger was written. Worked: 450 ms in SHORT_HUNDREDTHS without padding gives
		// ".45", and 0 ms in MEDIUM gives an empty string.
		if (style == com.aldelix.util.DateUtil.LONG ||show_leading_zeros ||    secs != 0L)
		{
			appendZeroLeadValue(durationBuffer, secs, 2, show_leading_zeros);
		}

		// The fraction is truncated, not rounded: 1999 ms in SHORT_TENTHS gives "1.9". LONG,
		// MEDIUM_LONG and MEDIUM get no fraction.
		if((style == com.aldelix.util.DateUtil.SHORT_TENTHS))
		{
			durationBuffer.append('.');
			appendZeroLeadValue(durationBuffer, (millis / 100L), 1, true);
		}
		else if (style == com.aldelix.util.DateUtil.SHORT_HUNDREDTHS)
		{
			durationBuffer.append('.');
			appendZeroLeadValue(durationBuffer, (millis / 10L), 2, true);
		}
		else if (style == com.aldelix.util.DateUtil.SHORT_MILLIS)
		{
			durationBuffer.append('.');
			appendZeroLeadValue(durationBuffer, millis, 3, true);
		}
		return durationBuffer;
	}

	/**
	* The duration is formatted according to style specified. Leading zeros
	* of the first component are shown only if SHOW_LEADING_ZEROS is set.
	*
	* @param duration the duration in milliseconds
	* @param style formatting specified  as a style constant
	* @return the formatted string of the given duration
	*/
	public static String toDurationString(long duration, int style)
	{
		return toDurationString( duration, style, null).toString();
	}

	/**
	 * Parses a duration string of the form [[hh:]mm:]ss[.mmm].
	 * @param time_string The string to parse.
	 * @param format      Not currently used.
	 * @return A duration in millis.
	 */
	@Deprecated
	public static long parseDurationString(String time_string, int format)
		throws NumberFormatException
	{
		return parseDurationString( time_string);
	}
	public static long parseDurationString(String time_string)
		throws NumberFormatException
	{
		// Delimiters come back as tokens so that ':' and '.' drive the parse. Each ':' multiplies
		// the seconds so far by 60: "1:02:03" gives 3723 s, i.e. 3723000 ms. An empty string gives
		// 0, and an empty field counts as 0, so "1::03" gives 3603 s.
		StringTokenizer toks = new StringTokenizer(time_string, ":.-", true);

		try
		{
			long duration = 0L;
			long colon_count = 0;
			while (toks.hasMoreTokens())
			{
				String tok = toks.nextToken();
				if (tok.equals(":"))
				{
					duration *= 60;
					colon_count++;
					// At most hh:mm:ss; a third ':' is rejected.
					if (colon_count > 2L)
					{
						throw new NumberFormatException("Too many ':'s in duration.");
					}
				}
				else if (tok.equals("."))
				{
					// Everything after the first '.' is the fractional part, handled below.
					break;
				}
				else if (tok.equals("-"))
				{
					throw new NumberFormatException(
						"Can't parse negative durations.");
				}
				else
				{
					duration += Integer.parseInt(tok);
				}
			}

			duration = (duration * 1000);

			if (toks.hasMoreTokens())
			{
				// Only the first three fraction digits count, and shorter ones are scaled up: ".5"
				// gives 500 ms, ".05" gives 50 and ".12345" gives 123.
				String tok = toks.nextToken();
				if (tok.length() > 3)
				{
					tok = tok.substring(0, 3);
				}
				int millis = Integer.parseInt(tok);
				for (int i = 0; i < 3 - tok.length(); i++)
				{
					millis = millis * 10;
				}
				duration += millis;
			}

			// Anything after the fraction, such as a second '.', is rejected.
			if (toks.hasMoreTokens())
			{
				throw new NumberFormatException("Too many components.");
			}

			return duration;
		}
		catch (NumberFormatException exc)
		{
			// Every parse failure is rethrown with the whole input in the message.
			NumberFormatException exc2 = new NumberFormatException(
				"Cannot parse Duration string: " +
				time_string + " (" + exc.getMessage() + ")");
			throw exc2;
		}
	}

    /**
     * Formats the date part of a given date in the short style of the
     * default locale. The time is ignored.
     *
     */
    public static String toDateString(Date date)
    {
		TimeZone current_time_zone = TimeZone.getDefault();
		DateFormat date_format = DateFormat.getDateInstance(DateFormat.SHORT);
		date_format.setTimeZone(current_time_zone);

		String date_string = date_format.format(date);
		return date_string.trim();
    }



	/**
	 * Formats a given date to a String representation which includes the date and the time.
	 */
	public static String toDateTimeString(Date date)
	{
		TimeZone current_time_zone = TimeZone.getDefault();
		DateFormat time_format = DateFormat.getTimeInstance(DateFormat.SHORT);
		DateFormat date_format = DateFormat.getDateInstance(DateFormat.SHORT);
		time_format.setTimeZone(current_time_zone);
		date_format.setTimeZone(current_time_zone);
		String date_string = date_format.format(date);
		String time_string = time_format.format(date);
		return (date_string + " " + time_string);
	}

	/**
	* Formats a given date as its time followed by its date, in the default time zone.
	* @param date The date to format.
	* @return The given date formatted as time and date
	*/
	public static String toTimeDateString(Date date)
	{
		TimeZone current_time_zone = TimeZone.getDefault();
		DateFormat time_format = DateFormat.getTimeInstance(DateFormat.SHORT);
		DateFormat date_format = DateFormat.getDateInstance(DateFormat.SHORT);
		time_format.setTimeZone(current_time_zone);
		date_format.setTimeZone(current_time_zone);
		String date_string = date_format.format(date);
		String time_string = time_format.format(date);
		return (time_string + " " + date_string);
	}

	/**
	* Formats a given date as its time followed by its date, in the specified time zone.
	* @param date The date to format.
	* @return The given date formatted as time and date
	*/
	public static String toTimeDateString(Date date, TimeZone tz)
	{
		DateFormat time_format = DateFormat.getTimeInstance(DateFormat.SHORT);
		DateFormat date_format = DateFormat.getDateInstance(DateFormat.SHORT);
		time_format.setTimeZone(tz);
		date_format.setTimeZone(tz);
		String date_string = date_format.format(date);
		String time_string = time_format.format(date);
		return (time_string + " " + date_string);
	}


	/**
	* Same as toTimeDateString(Date date) except takes in long instead of Date.
	*/
	public static String toTimeDateString(long millis)
	{
		return toTimeDateString(new Date(millis));
	}

	/**
	* Extracts the time part (hh:mm:ss) from a date/time string formatted by the
	* Date object's default toString method.
	*/
	public static String toTimeString(Date date)
	{
		// Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so the fourth whitespace
		// token is the time.
		StringTokenizer tokens = new StringTokenizer(date.toString());
		// skip the day, month and date
		tokens.nextToken();
		tokens.nextToken();
		tokens.nextToken();
		return tokens.nextToken();
	}

	/**
	 * Returns the time of day with milliseconds for the specified date.
	 */
	public static String toDetailedTimeString(Date date)
	{
		synchronized (DETAILED_TIME_FORMATTER)
		{
			return DETAILED_TIME_FORMATTER.format(date);
		}
	}
	/**
	 * k is hour 1 to 24, so five past midnight is written as "24:05:00.000".
	 */
	private static DateFormat DETAILED_TIME_FORMATTER = new SimpleDateFormat("k:mm:ss.SSS");

	/**
	 * Does as the name suggests.  Negative values are also accepted.
	 * @param date the <code>Date</code> to work with
	 * @param days the number of days to increment or decrement
	 * @return a new <code>Date</code> with the number of days added to it
	 */
	public static Date addDays(Date date, int days)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar arithmetic in the default zone keeps the wall-clock time across daylight-saving
		// changes; getDaysFrom adds fixed 24-hour blocks instead.
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return calendar.getTime();
	}

	/**
	 * Adds the specified number of years to the specified date
	 */
	public static Date addYears(Date date, int years)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.YEAR, years);
		return calendar.getTime();
	}

	/**
	 * Returns the number of whole days (counted from the epoch in UTC) that
	 * elapsed between the two given dates.
	 */
	public static long getDays(Date date1, Date date2)
	{
		// Convert the dates to milliseconds
		long ms1 = (long) date1.getTime();
		long ms2 = (long) date2.getTime();

		// calculate the number of hours between them:
		long hour_count1 = ms1 / (long)MILLISPERHOUR;
		// This counts UTC day boundaries crossed, not whole 24-hour spans: 23:00 UTC to 01:00 UTC
		// the next day gives 1. The result is positive when date2 is later.
		long hour_count2 = ms2 / (long)MILLISPERHOUR;

		// now return the number of days which elapsed between the two:
		return ((hour_count2 / 24L) - (hour_count1 / (long)24));
	}

	/**
	 * Returns the Julian day number for the date that represents the specified
	 * number of milliseconds past Jan 1, 1970, midnight GMT.
	 */
	public static int getJulianDay(long date_in_millis)
	{
		int year, month, day, i, j, k;
		// Year, month and day are read in the default time zone, so the day number changes at
		// local midnight.
		java.util.Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis( date_in_millis);
		year = cal.get(Calendar.YEAR);
		month = cal.get( Calendar.MONTH);
		day = cal.get( Calendar.DATE) ;
		i = year;
		// Calendar months run 0 to 11; the formula expects 1 to 12.
		j = month+1;
		k = day;
		// Integer formula from the Gregorian year, month and day to a Julian day number. It relies
		// on Java's truncating integer division, where (j-14)/12 is -1 for January and February
		// and 0 otherwise. Worked: 2000-01-01 gives 2451545.
		return ((k-32075+1461*(i+4800+(j-14)/12) /4+367*(j-2-(j-14)/12*12)/12-3*((i+4900+(j-14)/12)/100)/4));
	}

	public static void writeMeasuredNanoTime( long nanoTime, PrintWriter out)
	{
		String units;
		// Picks the largest unit in which the value is at least 10, so at least two digits show:
		// 15000000 ns gives "  15ms". Every unit string is two characters wide, the seconds one
		// through a trailing space.
		if ( TimeUnit.NANOSECONDS.toSeconds( nanoTime) >= 10)
		{
			nanoTime = TimeUnit.NANOSECONDS.toSeconds( nanoTime);
			units = "s ";
		}
		else if ( TimeUnit.NANOSECONDS.toMillis( nanoTime) >= 10)
		{
			nanoTime = TimeUnit.NANOSECONDS.toMillis( nanoTime);
			units = "ms";
		}
		else if ( TimeUnit.NANOSECONDS.toMicros( nanoTime) >= 10)
		{
			nanoTime = TimeUnit.NANOSECONDS.toMicros( nanoTime);
			units = "\u03BCs";
		}
		else
		{
			units = "ns";
		}
		// Padding to four characters lines up columns. Only the seconds branch can exceed four
		// digits, since the smaller units top out at 9999.
		String valueString = Long.toString( nanoTime);
		// pad the value to 4 chars with leading spaces
		for ( int pad = 4 - valueString.length(); pad-- > 0;)
		{
			out.print( ' ');
		}
		out.print( valueString);
		out.print( units);
	}

	public static Date getDaysFromNow(long days)
	{
		// days is long, so the product is computed in long; each day is a fixed 86400000 ms.
		return new Date(System.currentTimeMillis() + days * 24 * 60 * 60 * 1000);
	}

	public static Date getDaysFrom(Date date, long days)
	{
		return new Date(date.getTime() + days * 24 * 60 * 60 * 1000);
	}

	/**
	 * Returns a <code>Date</code> that represents the first millisecond in the specified day.
	 * @param date A <code>Date</code> that represents any point for the day in question.
	 * @return A <code>Date</code> that represents the first millisecond in the specified day.
	 */
	public static Date getStartOfDay(Date date)
	{
		// Fields are set in the default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Returns a <code>Date</code> that represents the last millisecond in the specified day.
	 * @param date A <code>Date</code> that represents any point for the day in question.
	 * @return A <code>Date</code> that represents the last millisecond in the specified day.
	 */
	public static Date getEndOfDay(Date date)
	{
		// A null date gives null here.
		if (date == null)
		{
			return null;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	/**
	 * Returns <code>true</code> if the two <code>Date</code> objects represent
	 * the same calendar day, otherwise returns <code>false</code>. 12/28/2006
	 * 02:12:22 and 12/28/2006 08:33:54 would be considered to be the same day,
	 * while 12/28/2006 02:12:22 and 12/29/2006 08:33:54 would not be. The time
	 * part of the dates is completely ignored in this method.
	 */
	public static boolean isSameDay(Date my_date, Date other_date)
	{
		long my_millis = my_date.getTime();
		// Both bounds are inclusive and come from other_date's day in the default time zone.
		if (my_millis >= getStartOfDay(other_date).getTime() &&
			my_millis <= getEndOfDay(other_date).getTime())
		{
			return true;
		}
		return false;
	}

	/**
	 * Roughly Jan 1, 2000 (30 average years after the Unix epoch).
	 *
	 */
	private static final long JAN_1_Y2K = Math.round( 30d * 365.25d * 24 * MILLISPERHOUR);


	/**
	 * Returns true if the specified date is within number of days specified
	 */
	public static boolean isWithinDays(Date date, int days1, int days2)
	{
		Date now = new Date();
		// num_days is positive for future dates. The result is true when the date is 1 to days1-1
		// days ahead, or whenever num_days is below days2; that covers past dates when days2 is
		// positive.
		long num_days = com.aldelix.util.DateUtil.getDays(now, date);
		if (num_days > 0 && num_days < days1)
		{
			return true;
		}

		if (num_days < days2)
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns the expiration text for the specified date. If the date expires in
	 * more than zero but fewer than remaining_days_in_doubt days, a text like
	 * "expires in 11 days" is returned. If the date has already expired, a text
	 * like "expired 3 days ago" is returned. Otherwise the expiration date is
	 * returned, formatted with date_format.
	 */
	public static String getExpirationText(Date date, int remaining_days_in_doubt,
		DateFormat date_format)
	{
		// A date on the current UTC day gives 0 and falls through to the formatted date.
		long num_days = com.aldelix.util.DateUtil.getDays(new Date(), date);
		if (num_days > 0 && num_days < remaining_days_in_doubt)
		{
			return TextFactory.getText(
				"expires_in_NN_days", Long.valueOf(num_days));
		}

		if(num_days < 0)
		{
			return TextFactory.getText("expired_NN_days_ago", Long.valueOf(-num_days));
		}

		return TextFactory.getText("expires_XXX", date_format.format(date));
	}

	/**
	 * Purpose: used to test when a load tester object, such as a script or
	 * data set was created.  Used to check that the creation and mod date
	 * check is within a valid range, allowing an hour in the future
	 * relative to current system time.
	 * 
	 * @param testDate long value representing a date in milliseconds
	 * @return true if testDate > Jan 01, 2000 and testDate is less than
	 * 1 hour after current time.
	 */
	public static boolean isValidCreationDateForLoadTesterObject( long testDate)
	{
		long currentTime = System.currentTimeMillis();
		final long nearFuture = 1000 * 60 * 60;	// 1 hour
		// Both bounds are strict; the upper one accepts times up to one hour ahead of now.
		return ( DateUtil.JAN_1_Y2K < testDate && testDate < (currentTime + nearFuture) );
	}
}
