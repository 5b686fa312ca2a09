package com.dalvinia.util;

import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A class representing a time duration (quantity of time).
 * This class is useful to specify a length of time to a user on a graphical
 * interface or specify a length of time to a program with a configurable
 * scalar, without forcing the user to calculate the units (such as
 * milliseconds) themselves.
 * This class is immutable.
 * 
 * An example usage would be for a delay of 5 min. This could be achieved
 * with the code <code>new Duration(5, Duration.Unit.MINUTES)</code>.
 */
public class Duration implements Serializable, Comparable<Duration>
{
    /**
     * Creates a duration of the given length in the given units.
     * @param value The duration length.
     * @param units The size of each unit that value scales.
     * @throws NullPointerException If units is null.
     */
    public Duration(long value, Unit units)
    {
        if(units == null)
            throw new NullPointerException();
        this.value = value;
        this.units = units;
    }//Duration()

    /**
     * Creates new duration identical to the input.
     * @param duration The duration whose value and units are to
     * be inherited by the new duration.
     */
    public Duration(Duration duration)
    {
        value = duration.value;
        units = duration.units;
    }//Duration()

	/**
	 * Converts this time duration to milliseconds.
	 * <BR>NOTE: Since this value is stored as a long, it could overflow on very
	 * large durations, resulting in negative return values.
	 * @return The time duration represented as milliseconds.
	 */
    public long toMilliSeconds()
    {
        return value * units._ms_scalar;
    }//toMilliSeconds()

	/**
	 * Creates a Duration object from the specified number of milliseconds
	 * that is scaled to the largest unit that still results in the state
	 * .value being an integer.
	 *  
	 * @param milliseconds The length of the duration in milliseconds.
	 * @return A duration using the largest possible units good enough
	 * 		   to represent the specified milliseconds given the Units type.
	 */
	public static Duration millisecondsToDuration(long milliseconds)
	{
		final Unit[] units = Duration.Unit.values();
		// Tries HOURS down to SECONDS and takes the first unit that divides evenly. MILLISECONDS
		// is reached without a test, since its scalar is 1. Example: 90000 ms is neither whole
		// hours nor whole minutes, so it becomes 90 SECONDS. Zero divides by every unit and
		// becomes 0 HOURS.
		int i = units.length;
		Duration.Unit unit;
		//use the biggest unit that is able to represent the value
		do
		{
			--i;
			unit = units[i];
		} while(i > 0 && milliseconds % unit._ms_scalar != 0);
		return new Duration(milliseconds / unit._ms_scalar, unit);
	}//millisecondsToDuration()

	/**
	 * Rescales a number from an arbitrary unit to the largest unit possible.
	 * @param value The arbitrary value to use.
	 * @param arbitrary_unit A unit to represent what the value scaler is based off of.
	 * @return The rescaled duration.
	 */
	public static Duration scaleToDuration(long value, Unit arbitrary_unit)
	{
		//go from largest to smallest
		final Unit[] units = Unit.values();
		// The loop always returns by the time it reaches arbitrary_unit itself, where scalar is 1.
		// Smaller units, whose integer scalar would be 0, are never tested. Example: 90 MINUTES is
		// not whole HOURS (scalar 60), so it stays 90 MINUTES.
		for(int i = units.length; --i >= 0;)
		{
			final Unit unit = units[i];
			final long scalar = unit._ms_scalar / arbitrary_unit._ms_scalar;
			if(value % scalar == 0)
				return new Duration(value / scalar, unit);
		}//for
		throw new IllegalStateException();
	}//scaleToDuration()

    /**
     * Returns the value and units as a space separated string to be used
     * to read the duration state from a line of text.
     * @see #parsePersistantString(java.lang.String)
     */
    public String toPersistantString()
    {
        // The enum constant name is written, not the localized name, so the string reads back the
        // same in any locale.
        final StringBuilder sb = new StringBuilder(20);
        sb.append(value);
        sb.append(' ');
        sb.append(units.name());
        return sb.toString();
    }//toPersistantString()

	public static Duration parsePersistantString(String svalue)
	throws NumberFormatException, IllegalArgumentException
	{
		// Expects exactly the form written by toPersistantString: a number, one space, then a Unit
		// constant name.
		int space = svalue.indexOf(' ');
		return new Duration(Long.parseLong(svalue.substring(0, space)),
						Enum.valueOf(Unit.class, svalue.substring(space + 1)));
	}//parsePersistantString()
    
    /**
     * Returns a Duration object from a String given by a human.
     * The text is a number followed by a unit, optionally separated by
     * whitespace.  The unit may be any prefix of a unit abbreviation
     * that matches exactly one unit.
     * @param text Must have the form "number unit".
     * @throws NumberFormatException if the integer cannot be parsed
     * @throws IllegalArgumentException if the number or units are missing
     * or the units cannot be parsed.
     */
    public static Duration parseUserSuppliedDuration(String text)
    throws NumberFormatException, IllegalArgumentException
    {
		String unit_text;
		long scalar;
		try
		{
			// Scans back over trailing letters for the unit, then back over the whitespace before
			// it. Example: "5 min" gives unit text "min" and number "5". Empty text, or text with
			// nothing before the unit letters, hits charAt(-1) and is reported as a missing
			// scalar. "5" alone leaves empty unit text.
			int end_unit = text.length();
			int start_unit = end_unit - 1;
			while(Character.isLetter(text.charAt(start_unit)))
			{
				--start_unit;
			}//while
			unit_text = text.substring(start_unit + 1);
	
			int end_num = start_unit + 1;
			while(Character.isWhitespace(text.charAt(end_num-1)))
			{
				--end_num;
			}//while
			scalar = Long.parseLong(text.substring(0, end_num));
		}//try
		catch(IndexOutOfBoundsException ioobe)
		{
			throw new IllegalArgumentException(TextFactory.getText("Duration.missing_scalar"));
		}//catch
		if(unit_text.length() == 0)
			throw new IllegalArgumentException(TextFactory.getText("Duration.missing_unit"));
			
		Unit units = null;
		for(Unit u: Unit.values())
		{
			// Matches a case-sensitive prefix of the localized abbreviation. A prefix shared by
			// two units is rejected as ambiguous, even when it equals one abbreviation exactly.
			if(u.abbreviatedString().startsWith(unit_text))
			{
				if(units != null)
				{
					units = null;
					break;
				}//if
				units = u;
			}//if
		}//for
		if(units == null)
			throw new IllegalArgumentException(TextFactory.getText("Duration.invalid_unit", unit_text));

        return new Duration(scalar, units);
    }//parseUserSuppliedDuration()

	/**
	 * Returns a multiple of this duration.
	 * <BR>NOTE: the resolution is in integer milliseconds.
	 * @param factor A multiplicative factor to scale this duration upon.
	 * @return The new scaled duration.
	 */
	public Duration scale(double factor)
	{
		// The product is truncated to whole milliseconds and then rescaled. Example: 1 MINUTES
		// scaled by 0.5 is 30000 ms, giving 30 SECONDS.
		return( millisecondsToDuration((long) (toMilliSeconds() * factor)) );
	}//scale()

	/**
	 * Returns the integer magnitude scaled by units represented in
	 * another time units.
	 */
	public long getValue(Unit other_units)
	{
		return other_units.convert(value, units);
	}//getValue()
	
	/**
	 * Returns the integer magnitude scaled by units represented in
	 * another time units.
	 */
	public long getValue(TimeUnit other_units)
	{
		// TimeUnit.convert truncates toward zero and saturates at Long.MAX_VALUE or Long.MIN_VALUE
		// instead of overflowing.
		return other_units.convert(value, units.time_unit);
	}//getValue()

	public double convertTo(Unit other_units)
	{
		return other_units.convert((double) value, units);
	}//convertTo()

	/**
	 * Compares this object with another.
	 * The units that these durations are measured in may be different,
	 * so these units must be properly converted before comparing.
	 * @return 0 if this equals the specified argument, less than 0 if this
	 * is less than the specified argument, and greater than 0 if this
	 * is greater than the specified arguemnt.
	 */
	@Override
	public int compareTo(Duration o)
	{
		Unit min_units = Utils.min(this.units, o.units);
		// getValue truncates when converting to a coarser unit, so the unit chosen here decides
		// whether 90 SECONDS and 1 MINUTES compare as equal.
		return(Utils.compareLongs(getValue(min_units), o.getValue(min_units)));
	}//compareTo()

	/**
	* Checks if this object has the same internal state as another object.
	* @param obj The other object to compare this object to.
	* @return True if all of the internal state is the same in both objects.
	*         False is returned if obj is not an instance of this class.
	*/
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof Duration))
			return false;
		Duration first = this;
		Duration second = (Duration) obj;
		
		//try and convert the greater units to the smaller units.
		//The smaller units is less likely to overflow.
		if(first.units.compareTo(second.units) > 0)
		{
			first = (Duration) obj;
			second = this;
		}//if
		// Example: 60 SECONDS equals 1 MINUTES, since 1 minute expressed in SECONDS is 60.
		return first.value == second.getValue(first.units);
	}//equals()

	/**
	* Creates a hashcode that can be used by hash tables.
	*/
	@Override
	public int hashCode()
	{
		final long ms = toMilliSeconds();
		// Hashing milliseconds keeps this consistent with equals across units: 60 SECONDS and 1
		// MINUTES both give 60000. The two 32-bit halves are XORed together.
		return Duration.class.hashCode() ^ (int) (ms >>> 32) ^ (int) ms;
	}//hashCode()

    /**
     * Returns a long printable representation of this object.
     * The representation is not necessarily shorted to an OPTIMAL
     * unit type.  For example, a Duration with value=3000 and units=SECONDS
     * would use SECONDS instead of downsizing to MINUTES.
     */
	@Override
    public String toString()
    {
		// Only exactly 1 takes the singular name; 0 and negative values use the plural.
		return(value == 1 ? (value + " " + units.toStringSingular()) :
						   (value + " " + units.toString()) );
    }//toString()

	//constants
	public static final Duration NO_DELAY = new Duration(0, Unit.SECONDS);
	public static final Duration HOURS_9999 = new Duration(9999, Unit.HOURS);
	public static final Duration MINUTES_999 = new Duration(999, Unit.MINUTES);

    /**
     * Constants must stay in ascending size. Conversions compare units by declaration order, and
     * the scaling methods walk values() from the end expecting the largest unit first.
     */
    public static enum Unit
    {
		MILLISECONDS(TimeUnit.MILLISECONDS),
		SECONDS(TimeUnit.SECONDS),
		MINUTES(TimeUnit.MINUTES),
		HOURS(TimeUnit.HOURS);

		private Unit(TimeUnit tu)
		{
			time_unit = tu;
			// Example: HOURS gives 3600000.
			_ms_scalar = time_unit.toMillis(1);
			final String uname = name().toLowerCase(Locale.US);
			_plural_name = TextFactory.getText(uname);
			_abbreviation = TextFactory.getText(uname + ".abbr");
			// The singular key drops the trailing letter of the lowercase name, so "minutes"
			// becomes "minute". All localized names are looked up once, when the enum is
			// initialized.
			_singular_name = TextFactory.getText(uname.substring(0, uname.length()-1));
		}//constructor

		/**
		 * @return The number of milliseconds in one of this unit.
		 */
		public long getMilliSeconds()
		{
			return _ms_scalar;
		}//getMilliSeconds()

		/**
		 * Converts time stored in a different unit
		 * to the units represented by this instance.
		 * @param source_time The numeric value of the time you want to convert.
         * This value should be specified in the same units as the source_units
         * argument.
		 * @param source_units The units in which the value source_time
         * is expressed.
		 * @return The input time converted to the resolution of this unit.
		 * The return value is truncated to the nearest integral value; a value
		 * of less than one unit, but more than zero returns zero.
		 */
		public long convert(long source_time, Unit source_units)
		{
			final int cmp = compareTo(source_units);

			if(cmp > 0)      
			{
				// For a coarser target, integer division truncates: 90 SECONDS to MINUTES gives 1.
				// For a finer target, the multiplication can overflow without warning.
				source_time /= _ms_scalar / source_units._ms_scalar;
			}//if
			else if(cmp < 0)
			{
				source_time *= source_units._ms_scalar / _ms_scalar;
			}//else if
			//else equals - nothing to do

			return source_time;
		}//convert()

		/**
		 * Converts time stored in a different unit
		 * to the units represented by this instance.
		 * @param source_time The numeric value of the time you want to convert.
                         This value should be specified in the same units as the source_units
                         argument.
		 * @param source_units The units in which the value source_time
                         is expressed.
		 * @return The input time converted to the resolution of this unit.
		 */
		public double convert(double source_time, Unit source_units)
		{
			// No truncation here: 90 SECONDS to MINUTES gives 1.5.
			return ((source_time * source_units._ms_scalar) / _ms_scalar);
		}//convert()

		/**
		 * @return A localized singular name of this unit.
		 */
		public String toStringSingular()
		{
			return _singular_name;
		}//toStringSingular()

		/**
		 * @return A localized plural name of this unit.
		 */
		@Override
		public String toString()
		{
			return _plural_name;
		}//toString()

		/**
		 * Returns an abbreviated unit name and is based on the internal locale.
         * This name will rarely match the name returned by the toString()
         * method.
		 * @return A localized abbreviated name of this unit.
		 */
		public String abbreviatedString()
		{
			return _abbreviation;
		}//abbreviatedString()

		private final String _singular_name;
		private final String _plural_name;
		private final String _abbreviation;
		final long _ms_scalar;
		public final TimeUnit time_unit;
   }//enum Unit

	public static Duration min(Duration duration1, Duration duration2)
	{
		// On a tie, duration1 is returned.
		return duration1.toMilliSeconds() <= duration2.toMilliSeconds() ? duration1 : duration2;
	}//min()

   public final long value;
   public final Unit units;

   private static final long serialVersionUID = 2423161099771614615L;
}//class Duration
