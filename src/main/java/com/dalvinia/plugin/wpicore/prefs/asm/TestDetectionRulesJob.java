package com.dalvinia.plugin.wpicore.prefs.asm;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.async.MessageDialogUpdate;

import java.util.Collection;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;

/** Job to test the rules of detectors, displaying whether they are valid or not.
 */
class TestDetectionRulesJob
	extends Job
{
	public TestDetectionRulesJob(Shell shell, Collection<DetectionRule> rules)
	{
		super(TextFactory.getText("TestDetectionRules.job_name"));
		// Assert throws on a null shell or an empty rule collection, so the dialog always has a
		// parent and at least one result.
		Assert.isNotNull(shell);
		Assert.isTrue(!rules.isEmpty());
		_shell = shell;
		_rules = rules;
		// A user job, so the platform shows its progress to the user.
		this.setUser(true);
	}

	/** Test all the rules in the rules collection, reporting progress to the monitor,
	 * and show the results in a dialog.
	 */
	@Override
	public IStatus run(IProgressMonitor monitor)
	{
		// One work unit per rule: 5 rules give a total of 5, and each worked(1) advances one.
		monitor.beginTask(TextFactory.getText("TestDetectionRules.task_name"), _rules.size());

		/* Collect the individual rule results into a multistatus summary.  We will warn or indicate
		 * success depending on whether there are problems.
		 */
		MultiStatus status = new MultiStatus(
			"com.dalvinia.wpicore",
			0,
			TextFactory.getText("TestDetectionRules.status_message", new Object[]{_rules.size()}),
			null
		);

		// Add the result to the multistatus.
		for (DetectionRule rule : _rules) {
			status.add(rule.testValidity());
			monitor.worked(1);
		}
		monitor.done();

		String title_key;
		// isOK holds only when every rule's status is OK; the info entry ensures a successful run
		// still shows a message.
		if (status.isOK()) {
			/* Add a confirmation it's alright.
			 */
			status.add(
					new Status(
					IStatus.INFO,
					"com.dalvinia.wpicore",
					0,
					TextFactory.getText("TestDetectionRules.ok_message"),
					null
				)
			);
			title_key = "ok_title";
		}
		else
			title_key = "err_title";
		/* Show the result in a multi-status error dialog (even if it is a success).
		 */
		MessageDialogUpdate.openError(_shell, TextFactory.getText("TestDetectionRules." + title_key), null, status, IStatus.INFO|IStatus.WARNING|IStatus.ERROR);

		return status;
	}

	private final Shell _shell;
	private final Collection<DetectionRule> _rules;
}
