/*
 * Top-level compound wizard for authentication setup. It builds the web form and connection
 * negotiation sub-wizards, gives each its own child of the shared Pro requirement, and shows one
 * type selection page from which they are chosen. At finish it puts a gate ahead of the inherited
 * finishables that checks the Pro requirement against the application mode.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.authentication2.http.ConnectionNegotiationWizard;
import com.dalvinia.plugin.wpicore.wizards.authentication2.webform.WebFormWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.CompoundWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ApplicationMode.Mode;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;

public class AuthenticationWizard extends CompoundWizard {
	public AuthenticationWizard(final FormToolkitCreator allToolkits, final Repository repo, final HTTPTestCase httptc, final ProRequirementSynchronizer requires_pro) {
		_toolkit_creator = allToolkits;
		// Each sub-wizard gets its own child requirement from the same synchronizer, while the
		// synchronizer itself is kept for the finish gate and the selection page.
		_webform_wizard = new WebFormWizard(allToolkits, repo, httptc, requires_pro.createChild());
		_can_wizard     = new ConnectionNegotiationWizard(allToolkits, repo, httptc, requires_pro.createChild());
		_requires_pro   = requires_pro;
		_testcase = httptc;
		setWindowTitle(TextFactory.getText("AuthenticationWizard.window_title")); //$NON-NLS-1$
	}

	@Override
	public void addPages() {
		// This is the only page the wizard adds itself. The sub-wizards are reached through the
		// options that the selection page exposes.
		addPage(new AuthenticationTypeSelectionPage("authtype", _toolkit_creator, _webform_wizard, _can_wizard, _requires_pro)); //$NON-NLS-1$
	}

	public boolean isConfigurationAdvised() {
		return _can_wizard.isConfigurationAdvised();
	}

	@Override
	public void flatten(final ArrayList<PrioritizedFinishable> finish_list) {
		// Given the smallest possible int priority, and added to the list before the inherited
		// finishables.
		finish_list.add(new PrioritizedFinishable(Integer.MIN_VALUE) {
			@Override
			public boolean preflight() {
				// Passes when Pro is not required. Otherwise it asks ApplicationMode to switch to
				// DEMO for this test case and fails only if the mode that results is LITE.
				return !_requires_pro.evaluate() || ApplicationMode.getInstance().requestNewMode(Mode.DEMO, _testcase) != Mode.LITE;
			}
		});
		super.flatten(finish_list);
	}

	private final FormToolkitCreator _toolkit_creator;
	private final WebFormWizard _webform_wizard;
	private final ConnectionNegotiationWizard _can_wizard;
	private final ProRequirementSynchronizer _requires_pro;
	private final HTTPTestCase _testcase;
}
