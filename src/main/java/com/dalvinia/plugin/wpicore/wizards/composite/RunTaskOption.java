/*
 * Turns one PrioritizedFinishable into a wizard option with no page and no sub-wizard; when the
 * option's run state is selected, flattening adds that runner to the list a finishing wizard
 * executes.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.IWizardPage;

public class RunTaskOption extends AbstractWizardOption {
	public RunTaskOption(PrioritizedFinishable runner, String text_key, ProRequirementSynchronizer requiresPro) {
		super(text_key,requiresPro);
		Assert.isNotNull(runner);
		_runner = runner;
		// Runs by default; callers may override this, as the network-error option does.
		setDefaultRunState(true);
	}
	
	public IWizardPage getPageToShow() {
		return null;
	}

	public void flatten(ArrayList<PrioritizedFinishable> subwizards) {
		flattenWithDefaultSettings(subwizards);
	}

	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> subwizards) {
		if ( !isRunSelected() ) {
			return;
		}
		subwizards.add(_runner);
	}

	public SubWizard getWizard() {
		return null;
	}
	
	public boolean canFinish() {
		return true;
	}
	
	private final PrioritizedFinishable _runner;
}
