package com.dalvinia.plugin.wpicore.repository;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.NavigatorCloseDialog;
import com.dalvinia.plugin.wpicore.status.FileSaveStatusActivator;
import com.dalvinia.repository.CloseRepositoryOperation;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.RepositorySaveManager;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.events.GarbageCollectionResponse;
import com.dalvinia.util.DetailedError;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Expands the capability to launch a save of a single repository.
 * 
 */
public class CoreRepoSaveManager extends RepositorySaveManager {

	/**
	 * <p>
	 * Creates the saver that runs the queued save operations and reports
	 * errors through dialogs.
	 * </p>
	 * <p>
	 * When status-feedback listeners, named 'FileSaveStatus' listeners here,
	 * have already been registered, the saver runs on its own thread instead
	 * of a UI async task.
	 * </p>
	 * 
	 */
	protected ScheduledRepositorySaver initializeSaver() {
		// The shell is captured once, so every error dialog from this saver is parented to the
		// shell that was active at creation.
		SameShellProvider provider = new SameShellProvider(
				getActiveShell());

		final ScheduledRepositorySaver wsaver;
		// Status listeners registered means the save runs on a plain thread. Otherwise it runs on
		// the UI thread under a busy cursor, so progress shows through the workbench.
		if (_status_views_registered > 0) {
			wsaver = new SaverWithErrorDialog(provider);
			new Thread(wsaver, "Repository Saver").start();
		} else {
			/* Runs under the workbench progress service */
			final WorkbenchSaverWithErrorDialog task = new WorkbenchSaverWithErrorDialog(
					provider);
			wsaver = task;
			// busyCursorWhile must be called from the UI thread, so it is posted with asyncExec.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					IWorkbench workbench = PlatformUI.getWorkbench();
					try {
						workbench.getProgressService().busyCursorWhile(task);
					} catch (InterruptedException ie) {
						handleCancelation(workbench.getActiveWorkbenchWindow()
								.getShell());
					} catch (InvocationTargetException ite) {
						rethrowUnexpected(ite);
					}
				}
			});
		}
		// In the workbench branch this returns before the posted task has started.
		return wsaver;
	}

	/**
	 * <p>
	 * Starts the usual batch saver with error dialog, but closes all the
	 * repositories passed in after saving them.
	 * </p>
	 * <p>
	 * This always uses the {@link ProgressMonitorDialog} approach.
	 * </p>
	 * 
	 * @param save_and_close_repos
	 *            The save operations to run
	 */
	protected void closeAll(
			ConcurrentLinkedQueue<RepositorySaveOperation> save_and_close_repos) {
		Shell activeShell = getActiveShell();
		/* Use progress bars, dude */
		ProgressMonitorDialog pmDialog = new ProgressMonitorDialog(activeShell);
		WorkbenchSaverWithErrorDialog task = new WorkbenchSaverWithErrorDialog(
				pmDialog, save_and_close_repos);
		try {
			// fork is true so the saves run off the UI thread, and cancelable is false so no
			// cancel button is shown.
			pmDialog.run(true, false, task);
		} catch (InterruptedException ie) {
			handleCancelation(activeShell);
		} catch (InvocationTargetException ite) {
			rethrowUnexpected(ite);
		}
	}

	void handleCancelation(Shell activeShell) {
		MessageDialog.openInformation(activeShell, TextFactory
				.getText("CoreRepoSaveManager.canceled_title"), TextFactory
				.getText("CoreRepoSaveManager.canceled_message"));
	}

	/**
	 * Rethrows unchecked causes unchanged so their type survives. Any checked cause is wrapped in
	 * a RuntimeException.
	 */
	static void rethrowUnexpected(InvocationTargetException exc) {
		Throwable cause = exc.getCause();
		if (cause instanceof Error) {
			throw (Error) cause;
		} else if (cause instanceof RuntimeException) {
			throw (RuntimeException) cause;
		} else {
			throw new RuntimeException(exc);
		}
	}

	public void addSaveListener(RepositorySaveListener save_listener) {
		super.addSaveListener(save_listener);
		if (save_listener instanceof FileSaveStatusActivator) {
			// This count decides which saver initializeSaver creates. Every add must be matched by
			// a remove.
			_status_views_registered++;
		}
	}

	public void removeSaveListener(RepositorySaveListener save_listener) {
		super.removeSaveListener(save_listener);
		if (save_listener instanceof FileSaveStatusActivator) {
			_status_views_registered--;
		}
	}

	private static Shell getActiveShell() {
		// no window once the workbench has closed it at shutdown: the dialogs then have no parent
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}

	/**
	 * Handles the file selection for the 'Save As...' operation.
	 * 
	 * @param provider
	 *            Supplies the parent shell of the file dialog
	 * @return The file to save to, or null if the operation was cancelled. The
	 *         dialog is pre-filled with the repository's current file, if it
	 *         has one.
	 */
	static File selectSaveAsTarget(IShellProvider provider,
			WptRepository to_be_saved) {
		Shell active_shell = provider.getShell();
		FileDialog get_save_location = new FileDialog(
				active_shell, SWT.SAVE);
		get_save_location.setText(TextFactory.getText(
				"CoreRepoSaveManager.saveas"));
		get_save_location.setFilterExtensions(new String[] { "*.wpt" });
		File file_be_saved = to_be_saved.getFile();
		/* Pre-populate with the current file, if there is one */
		if (file_be_saved != null) {
			get_save_location.setFileName(file_be_saved.getAbsolutePath());
		}
		File save_file = null;

		// FileDialog.open returns null when the user cancels, which leaves save_file null.
		String selected = get_save_location.open();
		if (selected != null) {
			save_file = new File(selected);
		}
		return save_file;
	}

	private static DetailedError notifySaveError(
			final IShellProvider shell_provider, RepositorySaveOperation saver,
			String relative_key, Throwable cause, int solution_count) {
		Assert.isNotNull(shell_provider);
		String[] solutions = null;
		// A count of zero leaves solutions null, so the dialog gets no solution list.
		if (solution_count > 0) {
			solutions = new String[solution_count];
			String solution_fmt_prefix = "CoreRepoSaveManager."
					+ relative_key + "_solution_";
			// Keys are numbered from 1 and filled from the top down. For example, a count of 2
			// stores "..._solution_2" at index 1, then "..._solution_1" at index 0.
			do {
				solutions[solution_count - 1] = TextFactory.getText(
						solution_fmt_prefix + solution_count);
			} while (--solution_count > 0);
		}
		final DetailedError de = new DetailedError(TextFactory
				.getText("CoreRepoSaveManager.err_dialog_title"),
				TextFactory.getText("CoreRepoSaveManager.err_short_description"),
				TextFactory.getText(
						"CoreRepoSaveManager.err_long_description",
						new Object[] { saver.getDestination() }),
				TextFactory.getText("CoreRepoSaveManager." + relative_key,
						new Object[] { cause.getLocalizedMessage() }), solutions);
		// syncExec blocks the saving thread until the user closes the dialog.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

			public void run() {
				new DetailedErrorDialog(shell_provider.getShell(), de).open();
			}

		});
		return de;
	}

	/**
	 * Prompts the user with {@link NavigatorCloseDialog} for save action to be
	 * retried.
	 * 
	 * @param shell_provider
	 *            Supplies the parent shell of the dialogs
	 * @param save
	 *            The failed operation
	 * @param ex
	 *            The <code>IOException</code> to describe
	 * @return If saved, updates the destination to the new file and returns
	 *         true. Otherwise, false.
	 */
	private static boolean notifyIOExceptionOnClose(
			final IShellProvider shell_provider, RepositorySaveOperation save,
			final IOException ex) {
		// The Runnable cannot assign a local variable, so the chosen file comes back through this
		// reference. It is read only after syncExec has returned.
		final AtomicReference<File> retry_file = new AtomicReference<File>();
		final WptRepository repo = (WptRepository) save.getRepository();
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

			public void run() {
				NavigatorCloseDialog dialog = new NavigatorCloseDialog(shell_provider
						.getShell(), repo);
				dialog.setErrorDetail(ex.getLocalizedMessage());
				dialog.setBlockOnOpen(true);
				dialog.open();
				if (dialog.isSaveRequested()) {
					// Left null unless the user asked to save and then picked a file.
					retry_file.set(selectSaveAsTarget(shell_provider, repo));
				}
			}

		});
		File file = retry_file.get();
		boolean hasFile = file != null;
		if (hasFile) {
			save.setDestination(file);
		}
		return hasFile;
	}

	/**
	 * 
	 * @param shell_provider
	 *            Must not be null
	 * @param save_op
	 *            The save operation to perform
	 * @return The error shown to the user, or null if the save succeeded
	 * @throws InterruptedException
	 *             When the save was interrupted with a
	 *             {@link java.io.InterruptedIOException}
	 */
	public static DetailedError saveAndCatchSerious(IShellProvider shell_provider,
			RepositorySaveOperation save_op) throws InterruptedException {
		Assert.isNotNull(shell_provider);
		boolean handled;
		DetailedError error_unhandled = null;
		// The loop repeats only when a failed save-on-close got a new destination. Each pass
		// clears the previous error.
		do {
			handled = false;
			error_unhandled = null;
			try {
				save_op.performSave();
				break;
			} catch (InterruptedIOException ie) {
				// This must stay ahead of the IOException catch because InterruptedIOException is
				// a subclass of it.
				throw new InterruptedException(ie.getMessage());
			}

			catch (IOException dfe) {
				if (save_op.getSaveCompletionOperation() instanceof CloseRepositoryOperation) {
					handled = notifyIOExceptionOnClose(shell_provider, save_op, dfe);
				} else {
					error_unhandled = notifySaveError(shell_provider, save_op,
							"err_io", dfe, 1);
				}
			} catch (ConcurrentModificationException e) {
				error_unhandled = notifySaveError(shell_provider, save_op,
						"err_concurrent", e, 2);
			} catch (OutOfMemoryError e) {
				error_unhandled = notifySaveError(shell_provider, save_op,
						"err_nomem", e, 1);
			} catch (ThreadDeath death) {
				/* Let thread termination proceed */
				throw death;
			} catch (Throwable t) {
				error_unhandled = notifySaveError(shell_provider, save_op,
						"err_unknown", t, 0);
			}
		} while (handled);
		return error_unhandled;
	}

	class SaverWithErrorDialog extends ScheduledRepositorySaver {

		final IShellProvider _error_dialog_shell_source;

		public SaverWithErrorDialog(IShellProvider dialog_shell,
				ConcurrentLinkedQueue<RepositorySaveOperation> unsaved_repositories) {
			super(unsaved_repositories);
			_error_dialog_shell_source = dialog_shell;
		}

		public SaverWithErrorDialog(IShellProvider dialog_shell) {
			this(dialog_shell,
					new ConcurrentLinkedQueue<RepositorySaveOperation>());
		}

		protected void saveAndUpdateStatus(final RepositorySaveOperation saver)
				throws InterruptedException {
			// Listeners hear about a save only when it succeeded. The notice runs later on the UI
			// thread.
			if (saveAndCatchSerious(_error_dialog_shell_source, saver) == null) {
				final Display display = PlatformUI.getWorkbench()
						.getDisplay();
				display.asyncExec(new Runnable() {
					public void run() {
						saver.notifyRepositorySaved();
					}
				});
				// Once the queue has drained after a successful save, garbage collection is
				// requested on the UI thread.
				if (_pending_save_operations.isEmpty()) {
					display.asyncExec(GarbageCollectionResponse.INSTANCE);
				}
			}
		}
	}

	/**
	 * Adds an {@link IRunnableWithProgress} entry point to the superclass,
	 * reporting save progress to the given monitor.
	 * 
	 * 
	 */
	class WorkbenchSaverWithErrorDialog extends SaverWithErrorDialog
			implements IRunnableWithProgress {

		public WorkbenchSaverWithErrorDialog(IShellProvider dialog_shell,
				ConcurrentLinkedQueue<RepositorySaveOperation> unsaved_repositories) {
			super(dialog_shell, unsaved_repositories);
		}

		public WorkbenchSaverWithErrorDialog(IShellProvider dialog_shell) {
			super(dialog_shell);
		}

		public void run(IProgressMonitor monitor) {
			int total_ops = _pending_save_operations.size();
			// With zero or one operation the monitor shows indeterminate progress. Otherwise it
			// counts one unit per operation.
			if (total_ops <= 1) {
				total_ops = IProgressMonitor.UNKNOWN;
			}
			monitor
					.beginTask(TextFactory
							.getText("CoreRepoSaveManager.task_name"), total_ops);
			monitor.subTask(TextFactory
					.getText("CoreRepoSaveManager.task_starting"));
			SaveProgressMonitorAdapter progress_notifier = new SaveProgressMonitorAdapter(
					monitor);
			// The adapter is registered only while this run lasts. The finally block removes it
			// even when run throws.
			CoreRepoSaveManager.this.addSaveListener(progress_notifier);

			try {
				run();
			} finally {
				CoreRepoSaveManager.this.removeSaveListener(progress_notifier);
			}
			monitor.done();
		}

	}

	/**
	 * Calls {@link CoreRepoSaveManager#selectSaveAsTarget(IShellProvider, WptRepository)}
	 * , then
	 * {@link RepositoryManager#saveWptRepository(WptRepository, File)} on
	 * successful completion.
	 * 
	 * @param shell_source
	 *            Supplies the parent shell of the file dialog
	 * @param to_be_saved
	 *            Get passed to
	 *            {@link RepositoryManager#saveWptRepository(WptRepository, File)}
	 */
	public static void openRepositorySaveAs(IShellProvider shell_source,
			WptRepository to_be_saved) {
		File save_file = selectSaveAsTarget(shell_source, to_be_saved);
		// A null file means the dialog was cancelled, so nothing is saved.
		if (save_file == null) {
			return;
		}
		RepositoryManager.getInstance()
				.saveWptRepository(to_be_saved, save_file);
	}

	private volatile int _status_views_registered = 0;
}
