/*
 * Measures the calendar distance between two instants as a list of unit components (years, months
 * or weeks, days, down to milliseconds) and can render the largest one as localized "ago" text.
 * measureTimeBetween builds a months-style Age and rebuilds it in weeks style when the leading
 * component is days. The private constructor subtracts each Calendar field of the start from the
 * end. normalize then walks the components from largest to smallest, borrowing from the next
 * larger unit when one is negative. Finally it drops zero components. Unit names come from
 * TextFactory lookups made when the enum is initialized.
 */
package com.dalvinia.util;

import com.aldelix.util.TextFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class Age
{
	public static String formatTimeAgo(final Date time_ago)
	{
		String result = null;
		try
		{
			// The earlier of the two instants is always passed as the start because
			// measureTimeBetween rejects negative spans. Only the first, largest remaining
			// component is shown, e.g. "3 days", and the "X_ago" wrapping applies only to past
			// times.
			final Date now = new Date();
			Age age;
			if (now.after(time_ago))
			{
				age = measureTimeBetween(time_ago, now);
			}
			else
			{
				age = measureTimeBetween(now, time_ago);
			}
			result = age.getValues().get(0).toString();
			if (now.after(time_ago))
			{
				result = TextFactory.getText("X_ago", (Object)result);
			}
		}
		finally
		{
			// Replaces a result still null when the block ends normally, such as a null text
			// lookup.
			if (result == null)
			{
				result = "(calendar error)";
			}
		}
		return result;
	}
	
	/**
	 * Measures up to the current time, so a future date fails the negative-age check in
	 * measureTimeBetween.
	 */
	public static Age measureTimeSince(final Date date)
	{
		final Calendar from = Calendar.getInstance();
		from.setTime(date);
		return measureTimeBetween(from, Calendar.getInstance());
	}
	
	public static Age measureTimeBetween(final Date date_a, final Date date_b)
	{
		final Calendar from = Calendar.getInstance();
		from.setTime(date_a);
		final Calendar to = Calendar.getInstance();
		to.setTime(date_b);
		return measureTimeBetween(from, to);
	}
	
	/**
	 * Both calendars must be the same Calendar subclass, in the same era, with to not before from.
	 * Example: 10:50 to 11:10 gives raw hours 1 and minutes -40. Normalizing borrows 60 minutes to
	 * give hours 0 and minutes 20. The zero components are dropped, leaving "20 minutes".
	 */
	public static Age measureTimeBetween(final Calendar from, final Calendar to)
	{
		if (from.getClass() != to.getClass())
		{
			throw new IllegalArgumentException("can't measure between " + from.getClass() + " and " + to.getClass());
		}
		if (to.compareTo(from) < 0)
		{
			throw new IllegalArgumentException("negative ages not currently supported");
		}
		if (from.get(Calendar.ERA) != to.get(Calendar.ERA))
		{
			throw new UnsupportedOperationException("can't estimate ages spanning multiple eras");
		}
		Age age = new Age(from, to, AGEING_STYLE_MONTHS);
		// A leading DAYS component means less than a month apart. The weeks style then gives e.g.
		// "2 weeks 3 days" instead of "17 days", when the week-based year moves in step with the
		// calendar year.
		if (age.getValues().get(0).getUnit() == Unit.DAYS && (!from.isWeekDateSupported()
				|| to.getWeekYear() - from.getWeekYear() == to.get(Calendar.YEAR) - from.get(Calendar.YEAR)))
		{
			age = new Age(from, to, AGEING_STYLE_WEEKS);
		}
		return age;
	}
	
	private Age(final Calendar from, final Calendar to, final CalendarUnit[] ageing_style)
	{
		_measurements = new ArrayList<AgeComponent>(ageing_style.length);
		for (final CalendarUnit calendar_unit : ageing_style)
		{
			_measurements.add(new AgeComponent(to.get(calendar_unit.calendar_field)
					- from.get(calendar_unit.calendar_field), calendar_unit));
		}
		normalize(from);
	}

	public List<AgeComponent> getValues()
	{
		return Collections.unmodifiableList(_measurements);
	}
	
	@Override
	public String toString()
	{
		return StringUtils.writeWithSeparator(_measurements, " ");
	}
	
	/**
	 * The clone starts at the start instant and is advanced by each component in turn. A borrow
	 * therefore measures the month, or other field, that the walk has reached. The change is read
	 * before borrowing because the borrow moves the calendar itself by -1 lender unit plus the
	 * borrowed quantity.
	 */
	private void normalize(Calendar cal)
	{
		cal = (Calendar)cal.clone();
		final ListIterator<AgeComponent> li = _measurements.listIterator();
		while (li.hasNext())
		{
			final AgeComponent measurement = li.next();
			final int change = measurement._value;
			if (measurement._value < 0)
			{
				increaseByBorrow(li.previousIndex(), cal);
			}
			measurement._unit.addTo(cal, change);
		}
		removeZeros();
	}
	
	/**
	 * Stops once a single component is left, so the list never empties and get(0) callers are
	 * always served. When every component is zero, the final milliseconds component of 0 is the
	 * one kept.
	 */
	private void removeZeros()
	{
		final Iterator<AgeComponent> it = _measurements.iterator();
		while (it.hasNext())
		{
			final AgeComponent measurement = it.next();
			if (measurement._value != 0)
			{
				continue;
			}
			it.remove();
			if (_measurements.size() == 1)
			{
				break;
			}
		}
	}
	
	/**
	 * The lender is the component just before the needy one, which relies on the style arrays
	 * running from largest to smallest unit. A lender at zero or below first borrows from its own
	 * lender.
	 */
	private void increaseByBorrow(final int increase_index, final Calendar context)
	{
		final AgeComponent needy = _measurements.get(increase_index);
		final AgeComponent lender = _measurements.get(increase_index - 1);
		// Taking a month can clamp the day of month (Mar 31 less a month is Feb 28); the days lost
		// to clamping are given back to the needy days.
		final int day_before = context.get(Calendar.DAY_OF_MONTH);
		lender._unit.addTo(context, -1);
		final int shift = needy._unit.calendar_field == Calendar.DAY_OF_MONTH
				? day_before - context.get(Calendar.DAY_OF_MONTH) : 0;
		if (lender._value <= 0)
		{
			increaseByBorrow(increase_index - 1, context);
		}
		--lender._value;
		// The increase is the span of the needy field at the current position, e.g. 60 for minutes
		// or 28 for days after moving into a non-leap February, plus any days lost to clamping.
		final int increase = needy._unit.getQuantity(context) + shift;
		needy._unit.addTo(context, increase);
		needy._value += increase;
	}
	
	public enum Unit
	{
		MILLISECONDS, SECONDS, MINUTES, HOURS, DAYS, WEEKS, MONTHS, YEARS;
		
		private final String _name_singular;
		private final String _name_plural;
		
		/**
		 * The plural text key is the lowercased constant name, e.g. "days". The singular key drops
		 * its last letter, e.g. "day".
		 */
		private Unit()
		{
			final String textkey = name().toLowerCase(Locale.US);
			_name_plural = TextFactory.getText(textkey);
			_name_singular = TextFactory.getText(textkey.substring(0, textkey.length() - 1));
		}
		
		public String toStringSingular()
		{
			return _name_singular;
		}
		
		@Override
		public String toString()
		{
			return _name_plural;
		}
	}
	
	/**
	 * The value is changed in place by normalize and increaseByBorrow while an Age is built.
	 * Equality compares the value and the CalendarUnit instance.
	 */
	public static class AgeComponent
	{
		int _value;
		final CalendarUnit _unit;
		
		AgeComponent(int value, final CalendarUnit unit)
		{
			_value = value;
			_unit = unit;
		}

		public int getValue()
		{
			return _value;
		}
		
		public Unit getUnit()
		{
			return _unit.unit;
		}

		@Override
		public boolean equals(final Object obj)
		{
			if (!(obj instanceof AgeComponent))
			{
				return false;
			}
			final AgeComponent that = (AgeComponent)obj;
			return this._value == that._value && this._unit == that._unit;
		}

		@Override
		public int hashCode()
		{
			return Integer.rotateLeft(_value, 20) + _unit.hashCode();
		}

		@Override
		public String toString()
		{
			// Uses the default locale's integer format and a non-breaking space so the number and
			// unit stay together. The singular name is used only for exactly 1, so 0 reads as
			// plural.
			final StringBuilder buf = new StringBuilder();
			buf.append(NumberFormat.getIntegerInstance().format(_value));
			buf.append('\u00A0');
			final Unit unit = getUnit();
			buf.append(_value == 1 ? unit.toStringSingular() : unit.toString());
			return buf.toString();
		}
	}
	
	private static class CalendarUnit
	{
		final Unit unit;
		final int calendar_field;
		
		CalendarUnit(final Unit unit, final int field)
		{
			this.unit = unit;
			calendar_field = field;
		}
		
		void addTo(final Calendar cal, final int value)
		{
			cal.add(calendar_field, value);
		}
		
		/**
		 * Counts the values the field can take at the calendar's current position, e.g. 24 for
		 * HOUR_OF_DAY or 29 for DAY_OF_MONTH in a leap-year February.
		 */
		int getQuantity(final Calendar cal)
		{
			return cal.getActualMaximum(calendar_field) - cal.getActualMinimum(calendar_field) + 1;
		}
	}
	
	private final List<AgeComponent> _measurements;
	
	/**
	 * Both styles must stay ordered from largest to smallest unit, since borrowing takes the
	 * previous index as lender. This style replaces months and days of month with week of year and
	 * day of week.
	 */
	private static final CalendarUnit[] AGEING_STYLE_WEEKS = {
		new CalendarUnit(Unit.YEARS, Calendar.YEAR), new CalendarUnit(Unit.WEEKS, Calendar.WEEK_OF_YEAR),
		new CalendarUnit(Unit.DAYS, Calendar.DAY_OF_WEEK), new CalendarUnit(Unit.HOURS, Calendar.HOUR_OF_DAY),
		new CalendarUnit(Unit.MINUTES, Calendar.MINUTE), new CalendarUnit(Unit.SECONDS, Calendar.SECOND),
		new CalendarUnit(Unit.MILLISECONDS, Calendar.MILLISECOND) };
	
	private static final CalendarUnit[] AGEING_STYLE_MONTHS = { new CalendarUnit(Unit.YEARS, Calendar.YEAR),
			new CalendarUnit(Unit.MONTHS, Calendar.MONTH), new CalendarUnit(Unit.DAYS, Calendar.DAY_OF_MONTH),
			new CalendarUnit(Unit.HOURS, Calendar.HOUR_OF_DAY), new CalendarUnit(Unit.MINUTES, Calendar.MINUTE),
			new CalendarUnit(Unit.SECONDS, Calendar.SECOND), new CalendarUnit(Unit.MILLISECONDS, Calendar.MILLISECOND) };
}
