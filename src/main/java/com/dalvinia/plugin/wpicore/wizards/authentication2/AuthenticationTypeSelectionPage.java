/*
 * Lets the user tick which authentication sub-wizards to run: one for web form login and one for
 * connection negotiation. The compound wizard reads both through getSubWizardOptions. The
 * constructor ties each option to its sub-wizard and Pro requirement and marks one to run by
 * default. Plain rendering and form-toolkit rendering each build the same group holding both
 * checkboxes.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPageWithCompatibilityChart;
import com.dalvinia.plugin.wpicore.wizards.authentication2.http.ConnectionNegotiationWizard;
import com.dalvinia.plugin.wpicore.wizards.authentication2.webform.WebFormWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.BaseWizardOption;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizardOption;
import com.dalvinia.plugin.wpicore.wizards.composite.WizardSelectionPage;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

class AuthenticationTypeSelectionPage extends PlainTextWizardPageWithCompatibilityChart implements WizardSelectionPage {
	AuthenticationTypeSelectionPage(final String pageName, final FormToolkitCreator allToolkits, final WebFormWizard wizard, final ConnectionNegotiationWizard can_wizard, final ProRequirementSynchronizer requires_pro) {
		super(pageName, allToolkits);
		// The web form option gets a fresh requirement created from the shared synchronizer, while
		// the HTTP option reuses the requirement already held by the negotiation wizard.
		_webform = new BaseWizardOption(wizard, "AuthenticationWizard.type.webform.", requires_pro.createRequirement()); //$NON-NLS-1$
		_http    = new BaseWizardOption(can_wizard, "AuthenticationWizard.type.http.", can_wizard._requires_pro); //$NON-NLS-1$
		_requires_pro = requires_pro;
		(can_wizard.isConfigurationAdvised() ? _http : _webform).setDefaultRunState(true);
		configureText("AuthenticationWizard.selecttypes"); //$NON-NLS-1$
		_requires_pro.connectToWizardPage(this);
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("ProBanner-54x44.png")); //$NON-NLS-1$
	}

	@Override
	protected Control createPlainControl(final Composite parent) {
		Composite super_parent = new Composite(parent, SWT.NONE);
		super_parent.setLayout(new TableWrapLayout());
		createTextWrapData(super.createPlainControl(super_parent), _suggested_height);
		Group radio_parent = createGroup(super_parent);
		// Both options use SWT.CHECK, so the user can pick both sub-wizards together despite the
		// group's variable name.
		_webform.createRunOption(radio_parent, WebFormWizard.WIZARD_NAME, SWT.CHECK);
		_http.   createRunOption(radio_parent, ConnectionNegotiationWizard.WIZARD_NAME, SWT.CHECK);
		return super_parent;
	}
	
	@Override
	protected Form createToolkitControl(final Composite parent) {
		Form result = super.createToolkitControl(parent);
		FormToolkit toolkit = _toolkit_creator.getToolkit();
		Group radio_parent = createGroup(result.getBody());
		_webform.createRunOption(toolkit, radio_parent, WebFormWizard.WIZARD_NAME, SWT.CHECK);
		_http.   createRunOption(toolkit, radio_parent, ConnectionNegotiationWizard.WIZARD_NAME, SWT.CHECK);
		return result;
	}

	/**
	 * Shared by both rendering paths. The vertical RowLayout stacks the options, and the
	 * TableWrapData asks the parent's table-wrap layout to fill the width and align to the top.
	 */
	private Group createGroup(final Composite parent) {
		Group result = new Group(parent, SWT.NONE);
		result.setLayout(new RowLayout(SWT.VERTICAL));
		result.setText(TextFactory.getText("AuthenticationWizard.selecttypes.loginwith")); //$NON-NLS-1$
		result.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.TOP));
		return result;
	}

	@Override
	public SubWizardOption[] getSubWizardOptions() {
		return new BaseWizardOption[]{_webform, _http};
	}

	private final BaseWizardOption _webform;
	private final BaseWizardOption _http;
	private final ProRequirementSynchronizer _requires_pro;
}
