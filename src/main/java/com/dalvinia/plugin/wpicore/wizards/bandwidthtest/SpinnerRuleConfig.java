package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

/**
 * Represent a Spinner rule that has a UI description associated with scalar values
 */
class SpinnerRuleConfig {
	// #region Layout Configuration
	public int _init_value = 0;
	public int _min_value = 0;
	public int _max_value = Integer.MAX_VALUE;
	/**
	 * Digits affect display only: with 1 digit, a selection of 25 shows as 2.5.
	 */
	public int _digits = 0;
	public int _increment = 1;
	public int _page_increment = 10;

	// #endregion
	protected void init(final Spinner spinner) {
		// All values are applied in one call, so _init_value should lie between _min_value and
		// _max_value.
		spinner.setValues(_init_value, _min_value, _max_value, _digits, _increment, _page_increment);
	}

	public Spinner createSpinner(final Composite parent) {
		final Spinner spinner = new Spinner(parent, SWT.BORDER);
		init(spinner);
		return spinner;
	}
}
