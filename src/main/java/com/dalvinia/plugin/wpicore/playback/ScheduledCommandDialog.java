/*
 * A dialog that counts down to a chosen start time and then runs a Command. After building its
 * widgets, createDialogArea picks an initial time from persisted dialog settings. setStartTime
 * stores that time and calls handleTimeUpdate, which refreshes the remaining-time label and arms a
 * Timer whose ticks call handleTimeUpdate again until the time is reached. Both the OK button and
 * the end of the countdown go through startCommand, which stops the timer, queues the command on
 * the display thread and closes the dialog. The clock button picks a new time through
 * SelectTimeDialog and saves it.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.command.Command;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.Timer;
import com.aldelix.util.TimerListener;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ScheduledCommandDialog
extends TitleAreaDialog
	implements SelectionListener, TimerListener
{
	public ScheduledCommandDialog(Shell shell, Command command) {
		super(shell);
		_command = command;
	}

	/**
	 * Only the OK button is relabelled as the start button; every other button keeps its given
	 * title.
	 */
	protected Button createButton(
		Composite parent, int id, String title, boolean default_button) {
		if (id == IDialogConstants.OK_ID) {
			return super.createButton(parent, id,
				TextFactory.getText("ScheduledCommandDialog.start.button"),
				default_button);
		}
		else {
			return super.createButton(parent, id, title, default_button);
		}
	}
	
	protected Control createDialogArea(Composite parent) {
		setTitle(TextFactory.getText("ScheduledCommandDialog.title"));
		setMessage(TextFactory.getText("ScheduledCommandDialog.prompt"), 
			IMessageProvider.INFORMATION);

		Composite top = new Composite(parent, SWT.NONE);
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
		FillLayout layout = new FillLayout(SWT.VERTICAL);
		layout.marginHeight = 5;
		layout.spacing = 5;
		layout.marginWidth = 5;
		top.setLayout(layout);

		//....................... operation group

		Group group;
		group = new Group(top, SWT.SHADOW_ETCHED_IN);
		group.setText(TextFactory.getText("ScheduledCommandDialog.operation"));
		group.setLayout(new CenterLayout(true));

		Label label = new Label(group, SWT.CENTER);
		label.setText(_command.getName());

		//....................... time group

		group = new Group(top, SWT.SHADOW_ETCHED_IN);
		group.setText(TextFactory.getText("ScheduledCommandDialog.time"));
		group.setLayout(new FillLayout());

		Composite panel = new Composite(group, SWT.NONE);
		panel.setLayout(new GridLayout(4, false));

		label = new Label(panel, SWT.NONE);
		label.setText(TextFactory.getText("ScheduledCommandDialog.time.prompt"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1));

		Spacer spacer;
		spacer = new Spacer(panel, 1, 1);
		spacer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		_start_time_label = new Label(panel, SWT.CENTER | SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
		data.widthHint = 150; 
		_start_time_label.setLayoutData(data);

		//...... set time toolbar

		ToolBar toolbar = new ToolBar(panel, SWT.FLAT | SWT.HORIZONTAL);
		toolbar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		_set_time_button	= new ToolItem(toolbar, SWT.PUSH | SWT.BORDER);
		_set_time_button.setImage(WPImageCache.getInstance().getImage("icons", "clock.gif"));
		_set_time_button.setToolTipText(TextFactory.getText("ScheduledCommandDialog.button.tooltip"));
		_set_time_button.addSelectionListener(this);

		spacer = new Spacer(panel, 1, 1);
		spacer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		_remaining_label = new Label(panel, SWT.NONE);
		_remaining_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

		//....... set screen field defaults from persistent settings

		setFieldSettings();

		return top;
	}

	/**
	 * Missing or non-numeric settings make getLong throw NumberFormatException, which is treated
	 * as 0. For example, a saved time 30 s ahead with a saved duration of 600000 gives a start ten
	 * minutes from now.
	 */
	private void setFieldSettings() {
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS);
		long time;
		try {
			time = settings.getLong(SETTING_LAST_TIME);
		}
		catch (NumberFormatException ex) {
			time = 0;
		}
		long duration;
		try {
			duration = settings.getLong(SETTING_LAST_DURATION);
		}
		catch (NumberFormatException ex) {
			duration = 0;
		}
		long now = System.currentTimeMillis();
		// A saved time is reused only if it is more than 60,000 ms ahead.
		if (time > now + 1000 * 60) {
			setStartTime(time);
		}
		else {
			if (duration > 0) {
				setStartTime(now + duration);
			}
			else {
				// With nothing usable saved, the default is 3,600,000 ms, one hour ahead.
				setStartTime(now + 1000 * 3600);
			}
		}
	}

	private void setStartTime(long time) {
		_start_time = time;
		// Displayed in the default locale's date-time format.
		_start_time_label.setText(DateFormat.getDateTimeInstance().format(new Date(_start_time)));
		handleTimeUpdate();
	}

	/**
	 * Splits the time left into hours, minutes and seconds. For example, 5,025,000 ms gives 1
	 * hour, 23 minutes and 45 seconds, which uses the hours message with 1 and 23.
	 */
	private void handleTimeUpdate() {
		long delta	= _start_time - System.currentTimeMillis();
		if (delta > 0) {
			long hours = delta / (3600 * 1000);
			long mins = (delta % (3600 * 1000)) / (60 * 1000);
			long secs = (delta % (60 * 1000)) / 1000;
			String remaining;
			if (hours >= 1) {
				remaining = TextFactory.getText(
					"ScheduledCommandDialog.remaining.hours", 
					new Object[] {
						Long.valueOf(hours),
						Long.valueOf(mins)
					});
			}
			else {
				if (mins >= 1) {
					// Minutes are rounded up by adding one: 150,000 ms left gives mins 2 and shows
					// 3.
					remaining = TextFactory.getText(
						"ScheduledCommandDialog.remaining.minutes",
						new Object[] { Long.valueOf(mins + 1) });
				}
				else {
					// Below one minute mins is 0, so this value is just the seconds.
					remaining = TextFactory.getText(
						"ScheduledCommandDialog.remaining.seconds",
						new Object[] { Long.valueOf(mins * 60 + secs) });
				}
			}
			AsyncUpdater.getInstance().updateLabel(_remaining_label, remaining);
			// Ticks each second in the last three minutes, aligns to the three-minute mark, and
			// ticks each minute otherwise. For example, 245,000 ms waits 60 s, then 185,000 ms
			// waits 5 s, then ticks every second.
			if (hours == 0 && mins <= 2) {
				setTimer(1000);
			}
			else if (hours == 0 && mins == 3) {
				setTimer(Math.max(secs, 1) * 1000);
			}
			else {
				setTimer(1000 * 60);
			}
		}
		else {
			// A start time at or before now runs the command at once.
			startCommand();
		}
	}

	/**
	 * Stores both the absolute time and its offset from now, so setFieldSettings can reuse the
	 * offset once the saved time has passed.
	 */
	private void saveFieldSettings() {
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS);
		settings.put(SETTING_LAST_TIME, _start_time);
		settings.put(SETTING_LAST_DURATION, _start_time - System.currentTimeMillis());
	}
	
	/**
	 * Does not call super; closing happens through startCommand instead.
	 */
	protected void okPressed() {
		startCommand();
	}

	public boolean close() {
		boolean result = super.close();
		// The timer is stopped here only on cancel, because the start path already stopped it in
		// startCommand.
		if (result && getReturnCode() == IDialogConstants.CANCEL_ID) {
			killTimer();
		}
		return result;
	}
	
	private void startCommand() {
		// Stopping the timer first keeps a pending tick from starting the command a second time.
		killTimer();
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					// Runs later on the display thread. Any exception is logged, not propagated.
					_command.execute();
				}
				catch (Exception ex) {
					Debug.log.out("ScheduledCommandDialog.startCommand()", ex);
				}
			}
		});
		AsyncUpdater.getInstance().closeDialog(this);	
	}

	/**
	 * A timer is rebuilt only when the delay changes, so repeated calls with the same delay leave
	 * the running timer alone.
	 */
	private void setTimer(long delay) {
		if ((_timer != null) && (_timer.getDelay() != delay)) {
			killTimer();
		}
		if (_timer == null) {
			_timer = new Timer();
			_timer.setDelay(delay);
			_timer.addListener(this);
			_timer.start();
		}
	}

	private void killTimer() {
		if (_timer != null) {
			_timer.addListener(null);
			_timer.stopTimer();
			// Clearing the field lets the next setTimer create a fresh timer.
			_timer = null;
		}
	}
	
	//............................................... SelectionListener

	public void widgetDefaultSelected(SelectionEvent e) {
		
	}

	public void widgetSelected(final SelectionEvent ev) {
		// The dialog opens seeded with the current start time. Only an accepted choice replaces it
		// and is persisted.
		SelectTimeDialog dialog = new SelectTimeDialog(getShell(), _start_time);
		dialog.open();
		if (dialog.dialogAccepted()) {
			setStartTime(dialog.getTime());
			saveFieldSettings();
		}
	}

	//................................................................... TimerListener

	public void timeElapsed(Timer tmr) {
		// Each tick recomputes the remaining time and re-arms the timer as needed.
		handleTimeUpdate();
	}
	
	//............................................................ variables

	private Command			_command;
	private Label			_start_time_label;
	/**
	 * Start time in epoch milliseconds. It is compared with System.currentTimeMillis.
	 */
	private long			_start_time;
	private ToolItem 		_set_time_button;

	/**
	 * Section name and keys under which the last start time and offset are persisted.
	 */
	public static final String SETTINGS = "dialog.ScheduledCommandDialog";
	public static final String SETTING_LAST_TIME = "time";
	public static final String SETTING_LAST_DURATION = "duration";
	private Label			_remaining_label;
	private Timer			_timer;
}
