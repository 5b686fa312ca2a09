/*
 * Measures the calendar distance between two instants as a list of unit amounts, ordered from
 * years down to milliseconds, and formats it with unit names from TextFactory. measureTimeBetween
 * checks its inputs and builds an Age from one of the two unit tables. The constructor takes the
 * raw difference of each calendar field, and normalize then walks the list from largest to
 * smallest unit. Whenever a difference is negative, it borrows from the next larger unit while
 * stepping a clone of the start calendar forward. Zero amounts are dropped last, so the first
 * remaining value is the largest unit that is present.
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
	public enum Unit
	{
		MILLISECONDS,
		SECONDS,
		MINUTES,
		HOURS,
		DAYS,
		WEEKS,
		MONTHS,
		YEARS;

		private final String _name_singular, _name_plural;

		Unit()
		{
			// The plural text key is the lowercase constant name, and the singular key drops its
			// last letter, so HOURS looks up "hours" and "hour".
			String textkey = name().toLowerCase(Locale.US);
			_name_plural = TextFactory.getText(textkey);
			_name_singular = TextFactory.getText(textkey.substring(0,textkey.length()-1));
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

	public static class AgeComponent
	{
		int _value;

		/**
		 * Compared by identity in equals, and each table holds its own instances, so a DAYS
		 * component from the week table never equals one from the month table.
		 */
		final CalendarUnit _unit;

		AgeComponent(int value, CalendarUnit unit)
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
		public boolean equals(Object obj)
		{
			if(!(obj instanceof AgeComponent))
				return false;

			AgeComponent that = (AgeComponent)obj;

			if(this._value != that._value || this._unit != that._unit)
				return false;

			return true;
		}

		@Override
		public int hashCode()
		{
			return Integer.rotateLeft(_value,20) + _unit.hashCode();
		}

		@Override
		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			buf.append(NumberFormat.getIntegerInstance().format(_value));
			buf.append('\u00a0');
			Unit unit = getUnit();
			// Only a value of exactly 1 takes the singular name; 0 and 2 both use the plural.
			buf.append(_value == 1? unit.toStringSingular() : unit.toString());
			return buf.toString();
		}
	}

	/**
	 * Kept in the order of the chosen unit table, largest unit first, because borrowing reaches
	 * one index back.
	 */
	private final List<AgeComponent> _measurements;

	public static String formatTimeAgo(Date time_ago)
	{
		String result = null;

		try
		{
			Date now = new Date();

			Age age;
			// The earlier date always goes first, since measureTimeBetween rejects a reversed
			// pair; only past times are wrapped with the X_ago text, and future times give the
			// bare amount.
			if(now.after(time_ago))
				age = measureTimeBetween(time_ago, now);
			else
				age = measureTimeBetween(now, time_ago);

			// Index 0 is always present, because removeZeros keeps at least one component.
			result = age.getValues().get(0).toString();

			if(now.after(time_ago))
				result = TextFactory.getText("X_ago", result);
		}
		finally
		{
			if(result == null)
				result = "(calendar error)";
		}

		return result;
	}

	public static Age measureTimeSince(Date date)
	{
		Calendar start = Calendar.getInstance();
		start.setTime(date);
		return measureTimeBetween(start,Calendar.getInstance());
	}

	public static Age measureTimeBetween(Date date_a, Date date_b)
	{
		Calendar start = Calendar.getInstance();
		start.setTime(date_a);

		Calendar end = Calendar.getInstance();
		end.setTime(date_b);

		return measureTimeBetween(start,end);
	}

	public static Age measureTimeBetween(Calendar from, Calendar to)
	{
		if(from.getClass() != to.getClass())
			throw new IllegalArgumentException("can't measure between "+from.getClass()+" and "+to.getClass());

		if(to.compareTo(from) < 0)
			throw new IllegalArgumentException("negative ages not currently supported");

		if(from.get(Calendar.ERA)!=to.get(Calendar.ERA))
			throw new UnsupportedOperationException("can't estimate ages spanning multiple eras");

		Age age = new Age(from,to,AGEING_STYLE_MONTHS);

		// If the largest unit is days, the span is under a month. It is measured again using
		// week-of-year and day-of-week fields, so weeks appear, when the week-based year moves
		// in step with the calendar year.
		if(age.getValues().get(0).getUnit() == Unit.DAYS && (!from.isWeekDateSupported()
				|| to.getWeekYear() - from.getWeekYear() == to.get(Calendar.YEAR) - from.get(Calendar.YEAR)))
			age = new Age(from,to,AGEING_STYLE_WEEKS);

		return age;
	}

	/**
	 * Raw differences may be negative: from 10:50 to 11:10 on the same day gives hours 1 and
	 * minutes -40 until normalize resolves them.
	 */
	private Age(Calendar from, Calendar to, CalendarUnit[] ageing_style)
	{
		_measurements = new ArrayList<>(ageing_style.length);

		for(CalendarUnit cu : ageing_style)
			_measurements.add(new AgeComponent(to.get(cu.calendar_field) - from.get(cu.calendar_field),cu));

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
	 * cal follows the start time plus the amounts handled so far, so each borrow sees the real
	 * month length at that point. For the 10:50 to 11:10 case, hours become 0 and minutes 20, and
	 * cal ends at 11:10.
	 */
	private void normalize(Calendar cal)
	{
		// The clone keeps the caller's calendar unchanged.
		cal = (Calendar)cal.clone();
		for(ListIterator<AgeComponent> li = _measurements.listIterator(); li.hasNext();)
		{
			AgeComponent measurement = li.next();

			// The raw amount is saved before borrowing, because the borrow already moves cal back
			// one lender unit and then forward by the borrowed quantity.
			int change = measurement._value;

			if(measurement._value < 0)
				increaseByBorrow(li.previousIndex(),cal);

			measurement._unit.addTo(cal,change);
		}

		removeZeros();
	}

	/**
	 * Removal stops once one component is left, so equal instants leave a single milliseconds
	 * component of 0 rather than an empty list.
	 */
	private void removeZeros()
	{
		for(Iterator<AgeComponent> it = _measurements.iterator(); it.hasNext();)
		{
			AgeComponent measurement = it.next();
			if(measurement._value == 0)
			{
				it.remove();
				if(_measurements.size() == 1)
					break;
			}
		}
	}

	/**
	 * Moves one unit from the next larger component into the negative one. For example, 60 minutes
	 * come from 1 hour, and the minutes value rises by 60. If the lender is not positive, it first
	 * borrows in turn, one index further up. Index 0 is years, which is never negative once
	 * measureTimeBetween has checked that the dates are in order within one era.
	 */
	private void increaseByBorrow(int increase_index, Calendar context)
	{
		AgeComponent needy = _measurements.get(increase_index);
		AgeComponent lender = _measurements.get(increase_index-1);

		// Taking a month can clamp the day of month (Mar 31 less a month is Feb 28); the days lost
		// to clamping are given back to the needy days.
		int day_before = context.get(Calendar.DATE);
		lender._unit.addTo(context,-1);
		int shift = needy._unit.calendar_field == Calendar.DATE ? day_before - context.get(Calendar.DATE) : 0;

		if(lender._value<=0)
		{
			increaseByBorrow(increase_index-1,context);
		}
		lender._value--;

		int increase = needy._unit.getQuantity(context) + shift;
		needy._unit.addTo(context,increase);
		needy._value += increase;
	}

	private static class CalendarUnit
	{
		final Unit unit;
		final int calendar_field;

		CalendarUnit(Unit unit, int field)
		{
			this.unit = unit;
			this.calendar_field = field;
		}

		void addTo(Calendar cal, int value)
		{
			cal.add(calendar_field,value);
		}

		/**
		 * Counts the values the field can take at cal: 24 for HOUR_OF_DAY, or 30 for DATE within a
		 * 30-day month.
		 */
		int getQuantity(Calendar cal)
		{
			return cal.getActualMaximum(calendar_field) - cal.getActualMinimum(calendar_field) + 1;
		}
	}

	/**
	 * The unit tables must run from largest to smallest unit, because a unit borrows from the
	 * entry just before it.
	 */
	private static final CalendarUnit[] AGEING_STYLE_WEEKS = new CalendarUnit[]
			{
			new CalendarUnit(Unit.YEARS,Calendar.YEAR),
			new CalendarUnit(Unit.WEEKS,Calendar.WEEK_OF_YEAR),
			new CalendarUnit(Unit.DAYS,Calendar.DAY_OF_WEEK),
			new CalendarUnit(Unit.HOURS,Calendar.HOUR_OF_DAY),
			new CalendarUnit(Unit.MINUTES,Calendar.MINUTE),
			new CalendarUnit(Unit.SECONDS,Calendar.SECOND),
			new CalendarUnit(Unit.MILLISECONDS,Calendar.MILLISECOND)
		};

	private static final CalendarUnit[] AGEING_STYLE_MONTHS = new CalendarUnit[]
			{
			new CalendarUnit(Unit.YEARS,Calendar.YEAR),
			new CalendarUnit(Unit.MONTHS,Calendar.MONTH),
			new CalendarUnit(Unit.DAYS,Calendar.DATE),
			new CalendarUnit(Unit.HOURS,Calendar.HOUR_OF_DAY),
			new CalendarUnit(Unit.MINUTES,Calendar.MINUTE),
			new CalendarUnit(Unit.SECONDS,Calendar.SECOND),
			new CalendarUnit(Unit.MILLISECONDS,Calendar.MILLISECOND)
		};
}
