/*
 * Runs one repository save under a progress monitor by calling
 * CoreRepoSaveManager.saveAndCatchSerious, which shows any failure to the user in a dialog before
 * this runnable returns. A failure that was shown comes back as an InvocationTargetException that
 * carries only the error's description and no cause. An interrupted write comes out as
 * InterruptedException.
 */
package com.dalvinia.plugin.wpicore.repository;

import com.aldelix.util.TextFactory;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.WptRepositorySaveOperation;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.DetailedError;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;

/**
 * {@link IRunnableWithProgress} implementation for common use with
 * {@link org.eclipse.jface.dialogs.ProgressMonitorDialog#run(boolean, boolean, IRunnableWithProgress)}
 * 
 * 
 */
public class SingleRepositorySaver implements IRunnableWithProgress {

	private final RepositorySaveOperation _repo_save_op;
	private final IShellProvider _sheller;

	public SingleRepositorySaver(WptRepository to_be_saved,
			IShellProvider shell_source) {
		// Builds a save operation from the repository alone and passes null for its other three
		// arguments.
		this(new WptRepositorySaveOperation(to_be_saved, null, null, null),
				shell_source);
	}

	public SingleRepositorySaver(RepositorySaveOperation save_op,
			IShellProvider shell_source) {
		Assert.isNotNull(save_op);
		_repo_save_op = save_op;
		Assert.isNotNull(shell_source);
		_sheller = shell_source;
	}

	public void run(final IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		// -1 is IProgressMonitor.UNKNOWN, so the progress bar is indeterminate.
		int total_work = -1;
		monitor.beginTask(TextFactory.getText(
				"SingleRepositorySaver.task",
				new Object[] { _repo_save_op.getDestination() }), total_work);
		DetailedError error_unhandled = CoreRepoSaveManager
				.saveAndCatchSerious(_sheller, _repo_save_op);
		// done() is called before the error check, so the task ends even when a reported error is
		// thrown next.
		monitor.done();
		if (error_unhandled != null) {
			throw new InvocationTargetException(null, error_unhandled
					.getDescription());
		}
	}

}
