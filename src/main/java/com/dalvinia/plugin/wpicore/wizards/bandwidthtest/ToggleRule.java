/*
 * Check-box rule paired with a TransactionFilter. Both a user click and a call to setEnabled end
 * in changeEnabled with the new checked state, which subclasses use to apply or drop their
 * filtering.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

abstract class ToggleRule {

	public ToggleRule(Composite parent, String label, TransactionFilter caching_filter) {
		// #region Layout Configuration
		_button = new Button(parent, SWT.CHECK);
		_button.setText(label);
		// The listener reads the state after SWT has already toggled the box, so changeEnabled
		// gets the new value.
		_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				changeEnabled(isEnabled());
			}
		});
		// #endregion
		_filter = caching_filter;
	}

	public abstract void setVisualApproval(HttpTransaction t);

	public boolean isEnabled() {
		return _button.getSelection();
	}

	public void setEnabled(boolean enabled) {
		// The early return makes changeEnabled fire only on an actual state change.
		if (enabled == isEnabled()) {
			return;
		}
		// SWT setSelection does not raise a Selection event, so changeEnabled is called explicitly
		// here.
		_button.setSelection(enabled);
		changeEnabled(enabled);
	}

	protected abstract void changeEnabled(boolean enabled);

	// #region Layout Accessors
	public Control getControl() {
		return _button;
	}

	// #endregion
	// #region Data
	final protected TransactionFilter _filter;
	protected final Button _button;
	// #endregion
}
