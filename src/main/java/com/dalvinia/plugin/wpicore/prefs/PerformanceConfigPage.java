/*
 * Edits three default performance goals held in SystemProperties: a page duration, a transaction
 * duration and a page failure rate. createContents reads the stored durations and sets each
 * checkbox and DurationWidget from them. A negative stored duration means no default.
 * widgetSelected keeps each duration widget enabled only while its checkbox is ticked. performOk
 * writes the values back, storing -1 for an unticked goal, and records each entered duration in
 * the goal class's LAST_ENTERED static, which createContents uses to prefill a disabled widget.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.performance.FailureRateGoalEditor;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PerformanceConfigPage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage, SelectionListener
{
	/**
	 * Decides in performOk whether the page-duration default is stored as a millisecond value or
	 * as -1.
	 */
	private Button _apply_page_durations;
	private DurationWidget _default_page_duration;
	private Button _apply_txn_durations;
	private DurationWidget _default_txn_duration;
	/**
	 * Its getFailureRateGoal result is read in performOk, where null means no failure-rate
	 * default.
	 */
	private FailureRateGoalEditor _failure_rate;

	public PerformanceConfigPage()
	{
		setPreferenceStore (WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor (WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// Without Restore Defaults or Apply buttons, values reach SystemProperties only through
		// performOk.
		noDefaultAndApplyButton();
	}

	/**
	 * Nothing to set up; the page keeps no workbench reference.
	 */
	@Override
	public void init (IWorkbench workbench)
	{
	}

	@Override
	protected Control createContents (Composite parent)
	{
		Composite panel = new Composite (parent, SWT.NONE);
		panel.setLayout (new GridLayout (1, false));
		{
			Group pageGroup = new Group (panel, SWT.NONE);
			pageGroup.setLayoutData (new GridData (SWT.FILL, SWT.BEGINNING, true, false));
			pageGroup.setText (TextFactory.getText("Page_Duration"));
			pageGroup.setLayout (new GridLayout(2, false));
			_apply_page_durations = new Button (pageGroup, SWT.CHECK);
			_apply_page_durations.setText (TextFactory.getText("PerformanceConfigPage.page_duration_prompt"));
			_apply_page_durations.setLayoutData (new GridData (SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
			_apply_page_durations.addSelectionListener (this);
			_default_page_duration = new DurationWidget (pageGroup, SWT.NONE, EnumSet.of (Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES));
			_default_page_duration.setLayoutData (new GridData (SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
			int defaultPageDurationGoal = SystemProperties.getInstance().getDefaultPageDurationGoal();
			// A negative value means the default is off. The widget is disabled but still
			// prefilled, with the last entered value if positive, else 1 second, so ticking the
			// box shows a starting value.
			if (defaultPageDurationGoal < 0)
			{
				_apply_page_durations.setSelection (false);
				_default_page_duration.setEnabled (false);
				if (PageDurationGoal.LAST_ENTERED > 0)
					_default_page_duration.setSelection (Duration.millisecondsToDuration (PageDurationGoal.LAST_ENTERED));
				else
					_default_page_duration.setSelection (new Duration (1, Duration.Unit.SECONDS));
			}
			else
			{
				_apply_page_durations.setSelection (true);
				_default_page_duration.setEnabled (true);
				// The stored goal is a count of milliseconds.
				_default_page_duration.setSelection (Duration.millisecondsToDuration (defaultPageDurationGoal));
			}
		}

		{
			Group txnGroup = new Group (panel, SWT.NONE);
			txnGroup.setLayoutData (new GridData (SWT.FILL, SWT.BEGINNING, true, false));
			txnGroup.setText (TextFactory.getText("Transaction_Duration"));
			txnGroup.setLayout (new GridLayout (2, false));
			_apply_txn_durations = new Button (txnGroup, SWT.CHECK);
			_apply_txn_durations.setText (TextFactory.getText("PerformanceConfigPage.txn_duration_prompt"));
			_apply_txn_durations.setLayoutData (new GridData (SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
			_apply_txn_durations.addSelectionListener (this);
			_default_txn_duration = new DurationWidget (txnGroup, SWT.NONE, EnumSet.of (Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES));
			_default_txn_duration.setLayoutData (new GridData (SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
			int defaultTransactionDurationGoal = SystemProperties.getInstance().getDefaultTransactionDurationGoal();
			// Same rule as the page-duration block: negative means off, with a prefill from
			// LAST_ENTERED or 1 second.
			if (defaultTransactionDurationGoal < 0)
			{
				_apply_txn_durations.setSelection (false);
				_default_txn_duration.setEnabled (false);
				if (TransactionDurationGoal.LAST_ENTERED > 0)
					_default_txn_duration.setSelection (Duration.millisecondsToDuration (TransactionDurationGoal.LAST_ENTERED));
				else
					_default_txn_duration.setSelection (new Duration (1, Duration.Unit.SECONDS));
			}
			else
			{
				_apply_txn_durations.setSelection (true);
				_default_txn_duration.setEnabled (true);
				_default_txn_duration.setSelection (Duration.millisecondsToDuration (defaultTransactionDurationGoal));
			}
		}

		_failure_rate = new FailureRateGoalEditor (panel, TextFactory.getText("Page_Failure_Rate"), TextFactory.getText("PerformanceConfigPage.failure_rate_prompt"));
		_failure_rate.getControl().setLayoutData (new GridData (SWT.FILL, SWT.BEGINNING, true, false));

		return panel;
	}

	@Override
	public boolean performOk()
	{
		if (_apply_page_durations.getSelection())
		{
			// Goals are stored as an int count of milliseconds, so a 2-second selection becomes
			// 2000.
			int i = (int) _default_page_duration.getSelection().toMilliSeconds();
			SystemProperties.getInstance().setDefaultPageDurationGoal (i);
			// Remembered so that, if the default is later turned off, the widget still opens with
			// this value.
			PageDurationGoal.LAST_ENTERED = i;
		}
		else
			SystemProperties.getInstance().setDefaultPageDurationGoal (-1);

		if (_apply_txn_durations.getSelection())
		{
			int i = (int) _default_txn_duration.getSelection().toMilliSeconds();
			SystemProperties.getInstance().setDefaultTransactionDurationGoal (i);
			TransactionDurationGoal.LAST_ENTERED = i;
		}
		else
			SystemProperties.getInstance().setDefaultTransactionDurationGoal (-1);

		// A goal's max rate is multiplied by 100 before storing, so 0.05 is saved as 5. With no
		// goal, -1 is stored.
		FailureRateGoal failureRateGoal = _failure_rate.getFailureRateGoal();
		float f = -1;
		if (failureRateGoal != null)
			f = failureRateGoal.getMaxRate() * 100f;

		SystemProperties.getInstance().setDefaultPageFailureRateGoal (f);

		// Always true, so the dialog closes even when nothing changed.
		return true;
	}

	@Override
	public void widgetDefaultSelected (SelectionEvent event)
	{
	}

	@Override
	public void widgetSelected (SelectionEvent event)
	{
		// The event source tells which checkbox fired, and each toggles only its own duration
		// widget. Any other source is ignored.
		if (event.getSource() == _apply_page_durations)
			_default_page_duration.setEnabled (_apply_page_durations.getSelection());
		else if (event.getSource() == _apply_txn_durations)
			_default_txn_duration.setEnabled (_apply_txn_durations.getSelection());
	}

}
