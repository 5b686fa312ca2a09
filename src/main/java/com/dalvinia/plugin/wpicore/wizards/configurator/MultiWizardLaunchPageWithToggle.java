/*
 * Adds an advanced check box beneath the standard option launch content, labelled from a text key
 * derived in configureText. Toggle listeners may be registered before or after the control exists:
 * each is stored, then attached when the button is created or at once if it already exists.
 */
package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.composite.MultiWizardLaunchPage;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizardOption;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class MultiWizardLaunchPageWithToggle extends MultiWizardLaunchPage {
	public MultiWizardLaunchPageWithToggle(String name,
			FormToolkitCreator toolkitCreator, SubWizardOption[] options) {
		super(name, toolkitCreator, options);
	}
	
	@Override
	public void configureText(String titleKey, Object[] titleArgs,
			Object[] messageArgs, Object[] requiresArgs, Object[] optionalArgs) {
		super.configureText(titleKey, titleArgs, messageArgs, requiresArgs, optionalArgs);
		// Example: key WizardLaunchPage.expertWizards yields
		// WizardLaunchPage.expertWizards.advanced_toggle; configureText must precede
		// createPrimaryControl or the label stays empty.
		_toggle_text = TextFactory.getText(titleKey+".advanced_toggle");
	}

	@Override
	public Control createPrimaryControl(Composite parent) {
		Composite rc = new Composite(parent,SWT.NONE);
		rc.setLayout(new GridLayout());
		Control internal = super.createPrimaryControl(rc);
		internal.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		_advanced_toggle = new Button(rc,SWT.CHECK);
		_advanced_toggle.setText(_toggle_text);
		_advanced_toggle.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));
		// Attaches listeners that were registered before the button existed.
		for ( SelectionListener listener : _toggle_listeners ) {
			_advanced_toggle.addSelectionListener(listener);
		}
		setControl(rc);
		return rc;
	}
	
	public boolean isAdvancedSelected() {
		// Only valid after createPrimaryControl, since the button is created there.
		return _advanced_toggle.getSelection();
	}
	
	public void addAdvancedToggleListener(SelectionListener listener) {
		Assert.isNotNull(listener);
		_toggle_listeners = ArrayUtils.addTo(_toggle_listeners, listener);
		// When the button already exists the listener is attached now as well, so it fires whether
		// added before or after creation.
		if ( _advanced_toggle != null ) {
			_advanced_toggle.addSelectionListener(listener);
		}
	}
	
	private String _toggle_text = "";
	private Button _advanced_toggle;
	private SelectionListener[] _toggle_listeners = new SelectionListener[0];

}
