/*
 * Gates a replay through three checks in order and returns false at the first one the user or
 * validation rejects. The checks are the configuration wizard for an unconfigured test case,
 * network artifact removal, and a dataset validation pass that prompts on each warning.
 * handleError separately reports a validation failure as a detailed error dialog on the UI thread.
 */
package com.dalvinia.plugin.wpicore.verification;

import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.Debug;
import com.dalvinia.analyzer.testvalidation.DatasetConfigurationValidator;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.net.http.io.ServerAccessDeniedException;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.configurator.OpenConfigurationWizardAction;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.DetailedError;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

/**
 * Checks run on a test case before it is replayed: configuration, removal of network
 * artifacts and dataset configuration validation.
 */
public class ReplayStatusCheck {

	public static boolean validToReplay(HTTPTestCase testcase, Repository repository) {
		TestcaseSelection selection = new TestcaseSelection(testcase,repository,null);
		if (!testcase.isConfigured()) {
			Dialog configurator = OpenConfigurationWizardAction.createWizard(selection,null);
			configurator.setBlockOnOpen(true);
			// Cancelling the wizard still lets the replay continue when isAllowNoAuthConfig is
			// set.
			if (Window.CANCEL == configurator.open()) {
				if (!SystemProperties.getInstance().isAllowNoAuthConfig()) return false;
			}
		}
		try {
			NetworkArtifactRemover remover = new NetworkArtifactRemover(testcase);
			// When network errors are not removed automatically, the remover asks the user on the
			// active window before the first removal; otherwise it removes silently.
			if (!SystemProperties.getInstance().isRemoveNetworkErrors()) remover.setAdviseBeforeRemove(ActiveWindowShellProvider.INSTANCE);
			remover.run(null);
		}
		catch (InterruptedException e) {
			// With a null monitor the remover's own loop never checks for cancellation, so
			// reaching here is unexpected and is only logged.
			Debug.log.out("ReplayStatusCheck.validToReplay - user interrupted artifact removal without UI?",e);
			return false;
		}
		catch (ReplayValidationFailure e) {
			 return false;
		}
		try { // enumeration runs the dataset configuration validator
			new TestCaseEnumerator(
					testcase,
					new DatasetConfigurationValidator(repository,new ReplayInvalidationPrompter(new SameShellProvider(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()))))
				.enumerate();
		}
		catch (ReplayValidationFailure e) {
			 return false;
		}
		return true; 
	}
	
	/**
	 * Shows a detailed error dialog for the cause of the failure, or rethrows the
	 * failure if no detailed error can be created for its cause.
	 */
	public static void handleError(ReplayValidationFailure f) {
		final Throwable cause = f.getCause();
		DetailedError err = DetailedErrorFactory.createDetailedTestPreflightError(cause); // map to client facing error
		if (err == null) {
			throw f;
		}
		// Only an access-denied cause gets a text height hint of -1; any other cause leaves the
		// dialog's default.
		final Integer error_size_hint = (cause instanceof ServerAccessDeniedException ? -1 : null);
		final DetailedError error = err;
		// The dialog opens later on the UI thread, so this method returns before the user sees it.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				DetailedErrorDialog dialog = new DetailedErrorDialog(ActiveWindowShellProvider.INSTANCE.getShell(),error);
				if (error_size_hint != null) dialog.setTextHeightHint(error_size_hint);
				dialog.open();
			}
		});
	}
}
