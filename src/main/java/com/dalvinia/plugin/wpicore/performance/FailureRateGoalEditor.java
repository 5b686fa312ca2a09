/*
 * Builds a checkbox and a percentage spinner for entering a maximum failure rate, optionally
 * framed in a titled group. The spinner counts hundredths of a percent, so its maximum stands for
 * 100%. A goal's rate, a fraction of one, is converted to and from the spinner by scaling with
 * that maximum. The checkbox decides whether a goal exists at all: it enables or disables the
 * spinner and its label, and getFailureRateGoal returns null while it is cleared. Reading a goal
 * also stores it in FailureRateGoal.LAST_ENTERED, which later editors use as their starting value.
 */
package com.dalvinia.plugin.wpicore.performance;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class FailureRateGoalEditor
{
	private final Composite _body;
	private final Button _enabled;
	private final Spinner _rate_selector;
	private final Label _rate_label;
	
	/**
	 * Two decimal places, so the spinner counts in hundredths of a percent.
	 */
	private static final int DEFAULT_DECIMAL_DIGITS = 2;
	
	public FailureRateGoalEditor(Composite parent, String label, String checkbox_text)
	{
		_body = createBody(parent, label);
		_body.setLayout(new GridLayout(2, false));

		_enabled = new Button(_body, SWT.CHECK);
		_enabled.setText(checkbox_text);
		_enabled.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false, 2, 1));
		
		_rate_selector = new Spinner(_body, SWT.BORDER);
		// A negative system default means there is no default goal. The checkbox then starts
		// cleared, but the spinner still needs a starting value.
		float defaultGoal = SystemProperties.getInstance().getDefaultPageFailureRateGoal();
		_enabled.setSelection(defaultGoal >= 0f);
		
		// LAST_ENTERED is a fraction, as getFailureRateGoal stores it, so it is scaled by 100 to a
		// percentage; for example, 0.05 becomes 5. With neither value set, the spinner starts at
		// 0.1%.
		if (defaultGoal < 0f)
		{
			//	no default goal
			if (FailureRateGoal.LAST_ENTERED >= 0f)
				defaultGoal = 100 * FailureRateGoal.LAST_ENTERED;
			else
				defaultGoal = 0.1f;
		}

		// With two digits this is 100. The maximum selection 10000 is then 100.00%, the arrow step
		// 10 is 0.10% and the page step 100 is 1.00%; a default of 0.1 becomes the selection 10.
		int ten_to_digits = quickPow(10, DEFAULT_DECIMAL_DIGITS);
		_rate_selector.setValues(
				Math.round(defaultGoal * ten_to_digits), // selection (initial selection)
				0,                                       // sel_min - minimum selection value
				100 * ten_to_digits,                               // sel_max - maximum selection value
				DEFAULT_DECIMAL_DIGITS,                  // selection_digits - precision
				ten_to_digits / 10,                               // incr - selection increment
				ten_to_digits);                                  // pageIncr - selection pg_increment
		
		GridData gd = new GridData(GridData.FILL, SWT.CENTER, false, false);
		gd.horizontalIndent = 5;
		_rate_selector.setLayoutData(gd);

		_rate_label = new Label(_body, SWT.NONE);
		_rate_label.setText(TextFactory.getText("%_failure_rate"));
		_rate_label.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));
		
		_enabled.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent se)
			{
				updateEditableState();
			}			
		});
		
		// Run once so the spinner and label start in step with the checkbox before any click.
		updateEditableState();
	}
	
	public void setFailureRateGoal(FailureRateGoal failurerate_goal)
	{
		// A null goal clears the checkbox and leaves the spinner's last value in place, disabled.
		_enabled.setSelection(failurerate_goal != null);
		updateEditableState();
		if (failurerate_goal == null)
			return;
		
		// Scales the fraction by the spinner maximum; for example, a rate of 0.05 times 10000
		// gives 500, shown as 5.00.
		_rate_selector.setSelection(Math.round(_rate_selector.getMaximum() * failurerate_goal.getMaxRate()));
	}
	
	public FailureRateGoal getFailureRateGoal()
	{
		if (!_enabled.getSelection())
			return null;
		
		// The inverse of setFailureRateGoal: 500 out of 10000 gives 0.05. The float cast keeps
		// integer division from truncating the result to 0.
		float maxFailureRate = _rate_selector.getSelection() / ((float) _rate_selector.getMaximum());
		// This static is shared by all editors, so the next one opened without a system default
		// starts from this value.
		FailureRateGoal.LAST_ENTERED = maxFailureRate;
		return new FailureRateGoal(maxFailureRate);
	}
	
	public Control getControl()
	{
		return _body;
	}
	
	void updateEditableState()
	{
		// Called from the constructor, the checkbox listener and setFailureRateGoal, because
		// setting the checkbox selection in code does not fire its selection listener.
		boolean enabled = _enabled.getSelection();

		_rate_selector.setEnabled(enabled);
		_rate_label.setEnabled(enabled);
	}
	
	private static Composite createBody(Composite parent, String title)
	{
		// Without a title, a plain composite is used; otherwise a Group shows the title as its
		// frame caption.
		if (title == null)
			return new Composite(parent, SWT.NONE);

		Group r = new Group(parent, SWT.NONE);
		r.setText(title);
		return r;
	}
	
	private static int quickPow(int base, int exp)
	{
		// Works by repeated multiplication. An exponent of 0 returns 1, and a negative one is
		// rejected.
		if (exp < 0)
			throw new IllegalArgumentException(Integer.toString(exp));
		
		int result = 1;
		while (exp-- > 0)
			result *= base;
		
		return result;
	}
}
