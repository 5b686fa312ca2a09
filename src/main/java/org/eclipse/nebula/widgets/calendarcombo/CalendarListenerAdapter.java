/*
 * Implements every ICalendarListener callback as a no-op, so subclasses override only what they
 * need.
 */
package org.eclipse.nebula.widgets.calendarcombo;

import java.util.Calendar;

public class CalendarListenerAdapter implements ICalendarListener {

	@Override
	public void popupClosed() {

	}

	@Override
	public void dateChanged(Calendar date) {

	}

	@Override
	public void dateRangeChanged(Calendar from, Calendar to) {

	}

}
