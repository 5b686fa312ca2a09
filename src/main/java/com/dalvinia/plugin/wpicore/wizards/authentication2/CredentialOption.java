/*
 * Represents one radio-button choice in a credential sharing group. The label is looked up from a
 * text key once, at construction. createControl builds the button through
 * ProRequirementSynchronizer, which wraps it in a composite. An optional synchronizer is linked to
 * the button and notified on every programmatic selection change. suggestIdentity passes the
 * proposal through unchanged, and subclasses override it to supply their own sources. Every button
 * accessor must be called after one of the createControl variants has run.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CredentialOption
{
	/**
	 * The synchronizer may be null, and every use of it below is guarded.
	 */
	public CredentialOption(String key, ProRequirementSynchronizer synchronizer)
	{
		_label = TextFactory.getText(key);
		_requires_pro = synchronizer;
	}

	/**
	 * Options that have no credential source of their own keep the caller's proposal as is.
	 */
	public Identity suggestIdentity(FixedIdentity proposal) { return proposal; }

	/**
	 * The page uses the largest count across all options as the group's column count, and each
	 * option then spans that many columns.
	 */
	public int countColumns()
	{ return 1; }

	/**
	 * This and the other button methods dereference _button, so createControl must already have
	 * run.
	 */
	public void setEnabled(boolean flag)
	{ _button.setEnabled(flag); }

	public boolean isEnabled()
	{ return _button.isEnabled(); }

	public void createControl(Composite container, int col_span)
	{
		ProRequirementSynchronizer.ProButton probutton = ProRequirementSynchronizer.createProFlaggedButton(container, SWT.RADIO, _requires_pro);
		_button = probutton._button;
		_button.setText(_label);
		// Layout data goes on the wrapping composite, not the button, because the composite is the
		// child of the container.
		probutton._composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, col_span, 1));
		if (_requires_pro != null)
		{_requires_pro.connectToButton(_label, _button, false);}
	}

	/**
	 * Form-toolkit variant: it adds the flat style and the toolkit orientation, and adapts the
	 * button so it matches the form's look.
	 */
	public void createControl(Composite container, FormToolkit toolkit, int col_span)
	{
		ProRequirementSynchronizer.ProButton probutton = ProRequirementSynchronizer.createProFlaggedButton(container, SWT.RADIO | SWT.FLAT | toolkit.getOrientation(), _requires_pro);
		_button = probutton._button;
		_button.setText(_label);
		toolkit.adapt(_button, true, true);
		probutton._composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, col_span, 1));
		if (_requires_pro != null)
		{_requires_pro.connectToButton(_label, _button, false);}
	}

	protected Button getButton()
	{ return _button; }

	public boolean isSelected()
	{ return _button.getSelection(); }

	public void setSelected(boolean flag)
	{
		// SWT does not fire Selection events for programmatic setSelection, so the synchronizer is
		// notified explicitly below.
		_button.setSelection(flag);
		if (_requires_pro != null)
		{_requires_pro.notifyListeners();}
	}

	public void addToggleListener(SelectionListener listener)
	{ _button.addSelectionListener(listener); }

	public void removeToggleListener(SelectionListener listener)
	{ _button.removeSelectionListener(listener); }

	private Button _button;
	private String _label;

	protected ProRequirementSynchronizer _requires_pro;
}
