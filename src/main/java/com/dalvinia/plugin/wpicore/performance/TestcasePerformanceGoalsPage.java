/*
 * Lets the user choose, for one testcase, a default page duration goal and a default transaction
 * duration goal. Each goal is either absent or a duration in milliseconds, seconds or minutes.
 * Each goal gets a group with a pair of radio buttons and a duration widget, and widgetSelected
 * enables the widget only while the explicit-goal button is chosen. The constructor loads the
 * testcase's current goals, and nothing is written back until saveSettings is called. saveSettings
 * sets or clears both goals and records any entered durations in the goal classes' shared
 * LAST_ENTERED fields.
 */
package com.dalvinia.plugin.wpicore.performance;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.Spacer;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class TestcasePerformanceGoalsPage extends Composite implements SelectionListener
{
	/**
	 * Kept from construction, so saveSettings writes to the same testcase whose goals were loaded.
	 */
	private HTTPTestCase _testcase;
	private Button _page_goal_button;
	private Button _no_page_goal_button;
	private DurationWidget _page_goal_duration;
	private Button _txn_goal_button;
	private Button _no_txn_goal_button;
	private DurationWidget _txn_goal_duration;

	public TestcasePerformanceGoalsPage(Composite parent, HTTPTestCase testcase)
	{
		super(parent, SWT.NONE);
		_testcase = testcase;
		
		// One column, so the page group sits above the transaction group.
		setLayout(new GridLayout(1, false));
		
		Group page_group = new Group(this, SWT.NONE);
		// Three columns: the radio buttons span all three. The next row holds a spacer in the
		// first column and the duration widget across the other two, which indents the widget
		// under the buttons.
		page_group.setLayout(new GridLayout(3, false));
		page_group.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		page_group.setText(TextFactory.getText("Page_Duration"));
		
		// SWT radio buttons with the same parent group exclude each other, so only one of this
		// pair can be selected; this page listens to both.
		_no_page_goal_button = new Button(page_group, SWT.RADIO);
		_no_page_goal_button.setText(TextFactory.getText("No_default_goal"));
		_no_page_goal_button.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));
		_no_page_goal_button.addSelectionListener(this);
		
		_page_goal_button = new Button(page_group, SWT.RADIO);
		_page_goal_button.setText(TextFactory.getText("TestcasePerformanceSettingsEditor.default"));
		_page_goal_button.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));
		_page_goal_button.addSelectionListener(this);
		
		Spacer spacer = new Spacer(page_group, 20, 10);
		spacer.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
		
		_page_goal_duration = new DurationWidget(page_group, SWT.NONE,
				EnumSet.of(Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES));
		_page_goal_duration.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));

		PageDurationGoal page_goal = testcase.getDefaultPageDurationGoal();
		// A null goal and a NoPageDurationGoal both count as no goal.
		if (page_goal == null || page_goal instanceof NoPageDurationGoal)
		{
			_no_page_goal_button.setSelection(true);
			_page_goal_duration.setEnabled(false);
			// The disabled widget is still filled, so switching to an explicit goal shows a value.
			// It gets the last duration entered on any page if that is positive, otherwise the
			// system default.
			if (PageDurationGoal.LAST_ENTERED > 0)
				_page_goal_duration.setSelection(Duration.millisecondsToDuration(PageDurationGoal.LAST_ENTERED));
			else
				_page_goal_duration.setSelection(Duration.millisecondsToDuration(SystemProperties.getInstance().getDefaultPageDurationGoal()));
		}
		else
		{
			// getMaxDuration is read as milliseconds here.
			_page_goal_button.setSelection(true);
			_page_goal_duration.setEnabled(true);
			_page_goal_duration.setSelection(Duration.millisecondsToDuration(page_goal.getMaxDuration()));
		}
		
		//	Transaction Duration Goals
		Group txn_group = new Group(this, SWT.NONE);
		txn_group.setLayout(new GridLayout(3, false));
		txn_group.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		txn_group.setText(TextFactory.getText("Transaction_Duration"));
		
		_no_txn_goal_button = new Button(txn_group, SWT.RADIO);
		_no_txn_goal_button.setText(TextFactory.getText("No_default_goal"));
		_no_txn_goal_button.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));
		_no_txn_goal_button.addSelectionListener(this);
		
		_txn_goal_button = new Button(txn_group, SWT.RADIO);
		_txn_goal_button.setText(TextFactory.getText("TestcasePerformanceSettingsEditor.default"));
		_txn_goal_button.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));
		_txn_goal_button.addSelectionListener(this);
		
		spacer = new Spacer(txn_group, 20, 10);
		spacer.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
		
		_txn_goal_duration = new DurationWidget(txn_group, SWT.NONE,
				EnumSet.of(Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES));
		_txn_goal_duration.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));
		
		TransactionDurationGoal txn_goal = testcase.getDefaultTransactionDurationGoal();
		// Handled like the page goal: null and NoTransactionDurationGoal both mean no goal, and
		// the disabled widget is still preloaded.
		if (txn_goal == null || txn_goal instanceof NoTransactionDurationGoal)
		{
			_no_txn_goal_button.setSelection(true);
			_txn_goal_duration.setEnabled(false);
			// Unlike the page group, the last entry is wrapped directly as a millisecond Duration
			// instead of going through millisecondsToDuration.
			if (TransactionDurationGoal.LAST_ENTERED > 0)
				_txn_goal_duration.setSelection(new Duration(TransactionDurationGoal.LAST_ENTERED, Duration.Unit.MILLISECONDS));
			else
				_txn_goal_duration.setSelection(Duration.millisecondsToDuration(SystemProperties.getInstance().getDefaultTransactionDurationGoal()));
		}
		else
		{
			_txn_goal_button.setSelection(true);
			_txn_goal_duration.setEnabled(true);
			_txn_goal_duration.setSelection(new Duration(txn_goal.getMaxDuration(), Duration.Unit.MILLISECONDS));
		}
	}
	
	public void saveSettings()
	{
		// Page duration goal
		if (_no_page_goal_button.getSelection())
		{
			// No goal is stored as null, not as a NoPageDurationGoal; the constructor accepts both
			// when reading it back.
			_testcase.setPageDurationGoal(null);
		}
		else
		{
			// Narrowed to int milliseconds; for example, 2 seconds becomes 2000.
			int duration_ms = (int) _page_goal_duration.getSelection().toMilliSeconds();
			_testcase.setPageDurationGoal(new PageDurationGoal(duration_ms));
			// Updated only when a goal is saved, so choosing no goal keeps the previous entry for
			// the next page.
			PageDurationGoal.LAST_ENTERED = duration_ms;
		}
		
		// Transaction duration goal
		if (_no_txn_goal_button.getSelection())
		{
			// As with the page goal, null stands for no transaction goal.
			_testcase.setTransactionDurationGoal(null);
		}
		else
		{
			int duration_ms = (int) _txn_goal_duration.getSelection().toMilliSeconds();
			_testcase.setTransactionDurationGoal(new TransactionDurationGoal(duration_ms));
			// Shared with every other page; the constructor reads it back when a testcase has no
			// transaction goal.
			TransactionDurationGoal.LAST_ENTERED = duration_ms;
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event)
	{
		// Do nothing
	}

	@Override
	public void widgetSelected(SelectionEvent event)
	{
		// The button that sent the event decides the widget's state; that button's own selection
		// value is not checked.
		if (event.getSource() == _no_page_goal_button)
		{
			_page_goal_duration.setEnabled(false);
		}
		else if (event.getSource() == _page_goal_button)
		{
			_page_goal_duration.setEnabled(true);
		}
		else if (event.getSource() == _no_txn_goal_button)
		{
			_txn_goal_duration.setEnabled(false);
		}
		else if (event.getSource() == _txn_goal_button)
		{
			_txn_goal_duration.setEnabled(true);
		}
	}
}
