/*
 * Stand-in for Nebula CalendarCombo's listener interface (not served by any registry), written for
 * this project from its callers.
 */
package org.eclipse.nebula.widgets.calendarcombo;

import java.util.Calendar;

/**
 * Told when the user picks a date or a date range in a calendar combo, and when its popup closes.
 */
public interface ICalendarListener {

	public void dateChanged(Calendar date);

	public void dateRangeChanged(Calendar start, Calendar end);

	public void popupClosed();
}
