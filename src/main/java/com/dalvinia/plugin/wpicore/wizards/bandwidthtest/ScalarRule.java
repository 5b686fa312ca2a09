/*
 * Builds a horizontal row made of a caption label, a spinner and a unit label, binding the
 * spinner's value to the filter's _scalar field. Each spinner edit writes the new value into the
 * filter and then calls changeScalar, so subclasses react after the filter is already updated.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * A rule control whose spinner sets the scalar that a ScaledViewerFilter compares against a metric of the
 * HttpTransaction
 */
abstract class ScalarRule {

	public ScalarRule(Composite parent, String label, SpinnerRuleConfig config, String unit_label, ScaledViewerFilter filter) {
		// The modify listener writes into the filter, so a null filter is rejected up front.
		Assert.isNotNull(filter);
		_filter = filter;
		_control = new Composite(parent, SWT.NONE);
		RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		rl.pack = true;
		rl.center = true;
		rl.spacing = 6;
		_control.setLayout(rl);
		{
			final Label text = new Label(_control, SWT.LEFT);
			text.setText(label);
		}
		// The filter is seeded before the spinner exists, matching createSpinner, which sets the
		// spinner selection to the same _init_value.
		filter._scalar = config._init_value;
		_spinner = config.createSpinner(_control);
		{
			_spinner.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// The scalar is stored before changeScalar runs, so the subclass sees the new
					// value.
					_filter._scalar = _spinner.getSelection();
					changeScalar();
				}
			});
		}
		{
			final Label text = new Label(_control, SWT.LEFT);
			text.setText(unit_label);
		}
	}

	protected abstract void changeScalar();

	public Control getControl() {
		return _control;
	}

	public void setValue(int scalar_val) {
		_spinner.setSelection(scalar_val);
	}

	// #region Data
	private final Composite _control;
	protected final ScaledViewerFilter _filter;
	final Spinner _spinner;
	// #end-region
}
