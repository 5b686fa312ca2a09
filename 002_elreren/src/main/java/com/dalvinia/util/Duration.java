package com.dalvinia.util;

import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Represents a period in time.  Unlike a plain millisecond value (long), it carries the 'units' of the value.
 */
public class Duration  implements Serializable, Comparable<Duration> {

    /**
     * Constants must stay declared from smallest to largest, because convert, compareTo, equals
     * and the scaling methods rely on that order.
     */
    public enum Unit {

        MILLISECONDS(TimeUnit.MILLISECONDS),
        SECONDS(TimeUnit.SECONDS),
        MINUTES(TimeUnit.MINUTES),
        HOURS(TimeUnit.HOURS);

        final long  _ms_scalar;
        private final String    _singular_name;
        private final String    _plural_name;
        private final String    _abbreviation;
        public final TimeUnit time_unit;

        Unit(final TimeUnit timeUnit)
        {
            time_unit = timeUnit;
            _ms_scalar  = timeUnit.toMillis(1);
            final String name = name().toLowerCase(Locale.US);
            _plural_name = TextFactory.getText(name);
            _abbreviation = TextFactory.getText(name + ".abbr");
            // The singular key drops the last letter of the plural, so "hours" becomes "hour".
            _singular_name = TextFactory.getText(name.substring(0, name.length()-1));
        }

        public long getMilliSeconds()
        {
            return _ms_scalar;
        }
        /** @param a value to convert to this unit.
         * @param fromUnit the unit that 'value' uses.
         * @return the equivalent amount of this value expressed in this unit.  If
         *     the result of the division is a fraction, then the truncated value is returned.
         */
        public long convert(long a, Unit fromUnit)
        {
            // A positive comparison means this unit is larger, so the value is divided and
            // truncated. Example: HOURS.convert(150, MINUTES) gives 150 / 60 = 2, and
            // MINUTES.convert(2, HOURS) gives 120.
            final int comparison = compareTo(fromUnit);
            if (comparison > 0)
                a /= _ms_scalar / fromUnit._ms_scalar;
            else if (comparison < 0)
                a *= fromUnit._ms_scalar / _ms_scalar;
            return a;
        }

        public double convert(final double a, final Unit fromUnit)
        {
            // Example: HOURS.convert(90.0, MINUTES) gives 90 * 60000 / 3600000 = 1.5.
            return (a * fromUnit._ms_scalar) / _ms_scalar;
        }

        public String toStringSingular()
        {
            return _singular_name;
        }

        public String toString()
        {
            return _plural_name;
        }
        /** returns an abbreviated version of this Unit.  This method should be used
         *   <b>only</b> when the set of available Units is restricted and thus are
         *   unambiguous.
         * @return the abbreviated version of this Unit.
         * @see #toString()
         */
        public String abbreviatedString()
        {
            return _abbreviation;
        }
    }

    public final long value;

    public final Unit units;

    private static final long serialVersionUID = 2423161099771614615L;

    /** A Duration of 0 seconds.
     *
     */
    public static final Duration NO_DELAY = new Duration(0, Unit.SECONDS);

    /** A Duration of 9999 hours.
     */
    public static final Duration HOURS_9999 = new Duration(9999, Unit.HOURS);

    public static final Duration MINUTES_999 = new Duration(999, Unit.MINUTES);

    public Duration(final long _value, final Unit _units)
    {
        if  (_units == null)
            throw new NullPointerException();
        value = _value;
        units = _units;
    }

    public Duration(Duration dur)
    {
        value = dur.value;
        units = dur.units;
    }
    /**
     * @return the milli second equivalent of this duration.
     */
    public long toMilliSeconds()
    {
        return value * units._ms_scalar;
    }


    /** Computes the most compact version, i.e. the Duration using the largest
     *   Unit in which the milliseconds are a whole number of that Unit.
     *   For example, 120,000 ms becomes 2 minutes and 1,500 ms stays 1500 milliseconds.
     * @param milliseconds
     * @return a new Duration with the largest unit that has an integer value.
     * @see Unit
     */
    public static Duration millisecondsToDuration(final long milliseconds) {
        final Unit[] vals = Unit.values();
        Unit x = null;
        // Walks from the largest unit down. MILLISECONDS at index 0 always ends the loop, since
        // every value is a whole number of milliseconds. Example: 120000 is not a multiple of
        // 3600000 but is a multiple of 60000, giving 2 minutes.
        for (int i = vals.length;;) {
            x = vals[--i];
            if (i == 0)
                break;
            if (milliseconds % x._ms_scalar == 0)
                break;
        }
        return new Duration(milliseconds / x._ms_scalar, x);
    }

    public static Duration scaleToDuration(final long _value, final Unit _units)
    {
        Unit result = null;
        final Unit units[] = Unit.values();
        for (int i = units.length;;)
        {
            result = units[--i];

            // The loop always stops at _units at the latest, where the factor is 1. Example: 90
            // minutes is not a multiple of 60 and stays 90 minutes, while 120 minutes becomes 2
            // hours.
            final long factorOfSmallerToLarger = result._ms_scalar / _units._ms_scalar;
            if (_value % factorOfSmallerToLarger == 0)
                break;
        }
        return new Duration(_value / (result._ms_scalar / _units._ms_scalar), result);
    }

    /**
     * Gets a String representation of this object for which this String can be used to recreate this exact Object. 
     * @return a String representation of this object for which this String can be used to recreate this exact Object.
     */
    public String toPersistantString()
    {
        final StringBuilder	result = new StringBuilder(20);
        // Example: 90 minutes is stored as "90 MINUTES"; the unit is the enum name, not the
        // localized text.
        result.append(value)
        .append(' ')
        .append(units.name());
        return result.toString();
    }
    /** Returns a new instance from the String parameter.  It is required that the
     *   string be in the same structure as returned by {@link #toPersistantString()}
     * @param persistantString the String to parse
     * @see #toPersistantString()
     */
    public static Duration parsePersistantString(final String persistantString) throws NumberFormatException, IllegalArgumentException
    {
        // A string with no space makes substring throw, and a name that is not a Unit constant
        // makes valueOf throw IllegalArgumentException.
        final int whitesapce = persistantString.indexOf(' ');
        return new Duration(Long.parseLong(persistantString.substring(0, whitesapce)),
                            Enum.valueOf(Unit.class, persistantString.substring(whitesapce+1)));
    }
    /** Parses the string directly entered in by a user.  The String is intended
     *   so that the user can enter a Duration in the String using less characters
     *   than would be used using the {@link #toPersistantString()} method.
     * @param userString the Duration String to be parsed.
     * @return an instance with the same value stored in the parameter String.
     * @throws NumberFormatException if a value to be parsed cannot be parsed
     * @throws IllegalArgumentException if there are missing fields in the userString
     */
    public static Duration parseUserSuppliedDuration(final String userString)  throws NumberFormatException, IllegalArgumentException
    {
        /* The String is scanned from the right for the first non-letter; the
         *   letters form the unit and the text before them is the 'long' scalar.
         * The unit text is then matched as a prefix of each Unit's abbreviation.
         *   If more than one Unit matches, the match fails.
         */
        long value;
        final Unit unit;
        try
        {

            int zeroIndex = userString.length();
            // Example: "5 min" stops at index 2, so unitString is "min"; the blank before it is
            // then skipped and "5" is parsed. An empty string, or one with nothing before the
            // letters, reaches charAt(-1), and that index error becomes the missing_scalar message
            // below.
            while (Character.isLetter(userString.charAt(zeroIndex - 1)))
                --zeroIndex;

            final String unitString = userString.substring(zeroIndex);
            while (Character.isWhitespace(userString.charAt(zeroIndex - 1)))
                --zeroIndex;

            value = Long.parseLong(userString.substring(0, zeroIndex));

            // parse the units
            if (unitString.length() == 0)
                throw new IllegalArgumentException(TextFactory.getText("Duration.missing_unit"));

            Unit u_temp = null;
            for (final Unit unit2 : Unit.values())
            {
                final String unitText = unit2.abbreviatedString();
                // unitString must be a prefix of an abbreviation. Matching two units leaves u_temp
                // null, so the invalid_unit error is raised.
                if (unitText.startsWith(unitString))
                {
                    if (u_temp != null) // already found a Unit?
                    {
                        u_temp = null; // make it be null so that we cant match to any Unit
                        break;
                    }
                    else
                        u_temp = unit2;
                }
            }
            if (u_temp == null)
                throw new IllegalArgumentException(TextFactory.getText("Duration.invalid_unit", unitString));
            unit = u_temp;

        }
        catch (IndexOutOfBoundsException ex)
        {
            throw new IllegalArgumentException(TextFactory.getText("Duration.missing_scalar"));
        }
        return new Duration(value, unit);
    }

    public Duration scale(final double scalar)
    {
        // The product is truncated toward zero and then rescaled. Example: 3 seconds scaled by 0.5
        // is 1500 ms, giving 1500 milliseconds.
        return millisecondsToDuration((long) (toMilliSeconds() * scalar));
    }

    /**  returns the value of the Duration in terms of param units.  If
     *   param units is a larger unit relative to {@link #units}, then this method
     *   can only return the whole (i.e. truncated) value of the
     *   units.  The truncated remainder
     *   is not representable by this method.
     * @param units the units that the return value should be in terms of
     * @return the value of this Duration in terms of units
     */
    public long getValue(final Unit units)
    {
        return units.convert(value, this.units);
    }

    public long getValue(final TimeUnit unit)
    {
        return unit.convert(value, units.time_unit);
    }


    /**
     * @param units the units that the return value should be in terms of
     * @return the value of this Duration in terms of units, including fractions
     */
    public double convertTo(final Unit units)
    {
        return units.convert((double) value, this.units);
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     *
     * Finds the minimum Unit of this and otherDuration.  The values are
     * then scaled to this Unit and compared.
     * @param otherDuration Duration to compare to.  If otherDuration is null,
     *   then a {@link NullPointerException} is thrown
     * @return the result of comparing both values in the common Unit
     */
    public int compareTo(final Duration otherDuration)
    {
        // Comparing in the smaller unit only multiplies, so no value is truncated, and 60 seconds
        // and 1 minute compare equal.
        final Unit lowestUnit = Utils.min(units, otherDuration.units);
        return Utils.compareLongs(getValue(lowestUnit), otherDuration.getValue(lowestUnit));
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object other)
    {
        if (!(other instanceof Duration))
            return false;
        Duration uDur = this;
        Duration otherUnitDuration = (Duration)other;

        // set uDur to be the Duration with the smallest units
        if (uDur.units.compareTo(otherUnitDuration.units) > 0)
        {
            uDur = otherUnitDuration;
            otherUnitDuration = this;
        }

        // Converting the larger unit's value into the smaller unit multiplies, so 1 minute equals
        // 60 seconds.
        return uDur.value == otherUnitDuration.getValue(uDur.units);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Hashing the millisecond total keeps hashCode consistent with equals across units.
        final long ms = toMilliSeconds();
        return Duration.class.hashCode() ^ (int)(ms >>> 32) ^ (int)(ms & 0xFFFFFFFF);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Only a value of exactly 1 uses the singular name; 0 and negative values use the plural.
        if (value == 1)
            return value + " " + units.toStringSingular();
        else
            return value + " " + units.toString();

    }

    /** @return the Duration with the smallest milliseconds
     * @see #toMilliSeconds()
     * @throws NullPointerException if either parameter is null
     */
    public static Duration min(final Duration a, final Duration b)
    {
        if (a.toMilliSeconds() <= b.toMilliSeconds())
            return a;
        else
            return b;
    }
}
