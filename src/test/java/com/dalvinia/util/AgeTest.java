package com.dalvinia.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * An age is measured from one date to a later one as components that add up to the span.
 */
public class AgeTest {

	private static Calendar noon(int year, int month, int day) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		cal.clear();
		cal.set(year, month, day, 12, 0, 0);
		return cal;
	}

	private static String components(Age age) {
		StringBuilder sb = new StringBuilder();
		List<Age.AgeComponent> values = age.getValues();
		for (Age.AgeComponent c : values)
			sb.append(c.getValue()).append(' ').append(c.getUnit().name()).append(';');
		return sb.toString();
	}

	@Test
	public void spansInLateDecemberWhereTheWeekWrapsToOneAreMeasured() {
		// 30 December 2025 lies in week 1 of 2026 while 20 December is in week 51.
		Age age = Age.measureTimeBetween(noon(2025, Calendar.DECEMBER, 20), noon(2025, Calendar.DECEMBER, 30));
		assertEquals("10 DAYS;", components(age));
		// Across the turn of the year, 27 December 2019 is in week 52 and 1 January 2020 in week 1.
		age = Age.measureTimeBetween(noon(2019, Calendar.DECEMBER, 27), noon(2020, Calendar.JANUARY, 1));
		assertEquals("5 DAYS;", components(age));
		// 30 December 2025 is already in week 1 of 2026, as is 3 January 2026.
		age = Age.measureTimeBetween(noon(2025, Calendar.DECEMBER, 30), noon(2026, Calendar.JANUARY, 3));
		assertEquals("4 DAYS;", components(age));
	}

	@Test
	public void theLastDayOfJanuaryToTheFirstOfMarchIsOneMonthAndOneDay() {
		Age age = Age.measureTimeBetween(noon(2025, Calendar.JANUARY, 31), noon(2025, Calendar.MARCH, 1));
		assertEquals("1 MONTHS;1 DAYS;", components(age));
	}
}
