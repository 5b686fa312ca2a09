/*
 * Shows the license description text and builds a LicenseSettingsEditor for a LicenseRule, with
 * the editor hidden and excluded from the layout. okPressed then applies the editor's settings
 * with warnings turned off. The no-argument constructor uses the controller license rule, and a
 * null rule is rejected at construction.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.prefs.license.ApplicableLicenseRule;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseRule;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseSettingsEditor;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the license settings.
 */
public class PrivilegePreferencePage extends WPPreferencePage implements IWorkbenchPreferencePage
{
	private PreferenceWidget pref_widget;
	private final LicenseRule _license_rule;

	public static final String ID = "com.dalvinia.plugin.wpicore.prefs.privilege";

	public PrivilegePreferencePage()
	{
		this (ApplicableLicenseRule.getControllerLicenseRule());
	}

	public PrivilegePreferencePage (LicenseRule rule)
	{
		// A null rule is rejected here so the editor built in createContents always gets a rule.
		if (rule == null)
			throw new NullPointerException ("rule");

		_license_rule = rule;

		setPreferenceStore (WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor (WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		noDefaultAndApplyButton();
	}

	@Override
	protected Control createContents (Composite composite)
	{
		Control result = super.createContents (composite);

		topLabel.setText (TextFactory.getText("PrivledgePreferencePage.description"));
		// The cast relies on the superclass returning a Composite to host the editor.
		pref_widget = new LicenseSettingsEditor (this, (Composite) result, _license_rule);
		pref_widget.initialize ("com.dalvinia.analyzer.help.license_mgmt");

		// hide the license editor and keep it out of the layout
		GridData gd = new GridData();
		// Setting exclude drops the hidden editor from the grid layout, and the zero size ensures
		// it takes no space.
		gd.exclude = true;
		pref_widget.setVisible (false);
		pref_widget.setSize (0, 0);
		pref_widget.setLayoutData (gd);

		// Set only after the editor exists, so the inherited field never sees a partly built page.
		mySubclass = this;
		return result;
	}

	@Override
	public void okPressed()
	{
		// okPressed can run before createContents, when no editor exists yet.
		if (pref_widget != null)
		{
			// Warnings are switched off before applying.
			pref_widget.setShowWarnings (false);
			pref_widget.applyPressed();
		}
	}

}
