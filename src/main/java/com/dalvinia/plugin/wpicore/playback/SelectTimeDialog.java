/*
 * Shows a title-area dialog in which the user picks a date and a time of day, starting from a
 * given time in milliseconds, and hands the choice back in milliseconds. createDialogArea builds a
 * date picker and a time combo that both report to dateSelected. dateSelected rebuilds the full
 * time through getSelectedTime, enables OK only for a time after now and refreshes the
 * remaining-time labels. okPressed stores the combined time in _time before the dialog closes, and
 * cancelPressed stores zero, so callers read getTime or dialogAccepted after open returns.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.gface.date.DatePicker;
import com.gface.date.DateSelectedEvent;
import com.gface.date.DateSelectionListener;
import com.gface.date.HourSelectionCombo;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.Spacer;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Gather the start time for a loadtest.
 */
public class SelectTimeDialog extends TitleAreaDialog implements DateSelectionListener {
	/**
	 * Construct a new instance to select the given time.
	 * @param parent
	 * @param initial_time
	 */
	public SelectTimeDialog(Shell parent, long initial_time) {
		super(parent);
		// The same value preselects both pickers in createDialogArea and seeds the first
		// remaining-time display.
		_time = initial_time;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(TextFactory.getText("SelectTimeDialog.title"));
		setMessage(TextFactory.getText("SelectTimeDialog.prompt"), IMessageProvider.INFORMATION);

		// Draw the basic area
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The date picker fills column one for all seven rows (vertical span 7). Every other row
		// fills columns two and three, either as one widget spanning both or as the time label
		// plus the combo.
		GridLayout layout = new GridLayout(3,false);
		layout.horizontalSpacing = 10;
		area.setLayout(layout);

		// Date selection - initialized to the given time
		Date startTime = new Date(_time);
		_date_chooser = new DatePicker(area, SWT.BORDER, 64);
		// Span 1 column by 7 rows, matching the seven rows built on the right: spacer, time,
		// spacer, remaining label, hours, minutes, warning.
		_date_chooser.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 7));
		// Registered before setDate, so selecting the initial date can already raise dateSelected.
		_date_chooser.addDateSelectionListener(this);
		_date_chooser.setDate(startTime);
		_date_chooser.setTodayText(TextFactory.getText("Today"));
		// spacer
		( new Spacer(area, 1, 1) ).setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 2, 1));

		// Time selection - initialized to the given time
		Label labelTime1 = new Label(area, SWT.NONE);
		labelTime1.setText(TextFactory.getText("SelectTimeDialog.time.prompt"));
		labelTime1.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		_hour_chooser = new HourSelectionCombo(area, SWT.BORDER);
		// The combo steps in minutes taken from the stored setting, for example every 15 minutes
		// when the default applies.
		_hour_chooser.setMinuteInterval(getScheduleResolution());
		_hour_chooser.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		// Times are shown in the default locale's time format.
		_hour_chooser.setDateFormat(DateFormat.getTimeInstance());
		_hour_chooser.addDateSelectionListener(this);
		_hour_chooser.setTime(startTime);
		//spacer
		(new Spacer(area, 1, 1)).setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 2, 1));

		//remaining time calculation
		Label time_remaining_label = new Label(area, SWT.NONE);
		time_remaining_label.setText(TextFactory.getText("Time_remaining:"));
		time_remaining_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		_hours_label = new Label(area, SWT.NONE);
		_hours_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		_minutes_label = new Label(area, SWT.NONE);
		_minutes_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));


		// Add a label to display warnings about the selected time.
		_warning_label= new Label(area, SWT.NONE);
		// Grabs the leftover vertical space and aligns to the bottom, so the warning sits at the
		// foot of the right-hand column.
		_warning_label.setLayoutData(new GridData(SWT.FILL, SWT.END, true, true, 2, 1));
		_warning_label.setForeground(ColorCache.RED);

		// Shows the initial distance from now. The OK state and the warning are only set once a
		// selection event reaches dateSelected.
		updateDurationLabels(_time - System.currentTimeMillis());

		return area;
	}

	private void updateDurationLabels(long diff) {
		// Splits milliseconds into whole hours and leftover minutes; for example, 5,400,000 ms
		// gives 1 hour and 30 minutes. Seconds are dropped. Java division truncates toward zero,
		// so a past time shows negative values, such as -1 and -30 for 90 minutes ago.
		long hours = diff / 3600000L;
		long minutes =  (diff % 3600000L) / 60000L;

		_hours_label.setText(TextFactory.getText("SelectTimeDialog.label.hours", new Object[]{hours}));
		_minutes_label.setText(TextFactory.getText("SelectTimeDialog.label.minutes", new Object[]{minutes}));
	}

	private Date getSelectedTime() {
		// Reset to midnight of the selected date, then add the selected minutes
		Date date = _date_chooser.getDate();
		// Uses the default time zone, so the result is midnight local time of the picked day.
		Calendar gc = new GregorianCalendar();
		gc.setTime(date);
		// Clearing AM_PM together with the 12-hour HOUR field moves the time to 00:00 even when
		// the picked date carries an afternoon time.
		gc.set(Calendar.AM_PM, 0);
		gc.set(Calendar.HOUR, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		// The combo gives minutes since midnight; for example, 570 minutes added to midnight gives
		// 09:30 on the picked day.
		return new Date(gc.getTimeInMillis() + _hour_chooser.getMinutes() * 60000);
	}

	public long getTime() {
		return _time;
	}

	/**
	 * Valid only after the dialog has closed through okPressed or cancelPressed; before that _time
	 * still holds the initial time.
	 */
	public boolean dialogAccepted() {
		// Zero indicates cancelled dialog, any other value indicates user choice, even if in the past.
		return ( _time != 0 );
	}
	
	protected void okPressed() {
		// The widgets must be read here, before super.okPressed closes the dialog and disposes
		// them.
		_time = getSelectedTime().getTime();
		super.okPressed();
	}
	
	protected void cancelPressed() {
		// Zero is what makes dialogAccepted return false.
		_time = 0;
		super.cancelPressed();
	}
	
	//////////////////////////////////////////////
	// DateSelectionListener
	//////////////////////////////////////////////
	public void dateSelected(DateSelectedEvent event) {
		// Raised by both the date picker and the time combo, so any change to either one rebuilds
		// the full time.
		Date selected_time = getSelectedTime();
		long current_time = System.currentTimeMillis();

		// Strictly later than now; a time equal to the current millisecond counts as past and
		// disables OK.
		if (selected_time.after(new Date(current_time))) {
			getButton(IDialogConstants.OK_ID).setEnabled(true);
			_warning_label.setText("");
		} else {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			_warning_label.setText(TextFactory.getText("SelectTimeDialog.warning.past"));
		}

		// Uses the same current_time as the comparison, so the labels match the enable decision.
		updateDurationLabels(selected_time.getTime() - current_time);
	}
	

	/**
	 * Static, so other code can read the same minute step without opening the dialog.
	 */
	static public int getScheduleResolution() {
		try {
			// Any NumberFormatException raised while reading the stored setting falls back to the
			// default of 15 minutes.
			return WpiCore.getDefault().getSettings(SETTINGS).getInt(SETTING_RESOLUTION);
		} catch (NumberFormatException e) {
			return SETTING_RESOLUTION_DEFAULT;
		}
	}
	
	// Selected time in milliseconds; zero when the dialog was cancelled.
	private long _time;

	/**
	 * The next three labels are created in createDialogArea and rewritten by updateDurationLabels
	 * and dateSelected.
	 */
	private Label _hours_label;
	private Label _minutes_label;
	private DatePicker _date_chooser;
	private HourSelectionCombo _hour_chooser;
	private Label _warning_label;

	/**
	 * Settings section name and key for the time combo's minute step.
	 */
	public static final String SETTINGS = "dialogs.SelectTimeDialog";
	public static final String SETTING_RESOLUTION = "resolution";
	public static final int SETTING_RESOLUTION_DEFAULT = 15;
}
