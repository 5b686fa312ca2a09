/*
 * Keeps one shared flag that says the global ASM rules have changed, and re-runs ASM over every
 * stored test case when that flag is set. Editors raise the flag through setDirty. runASM reads
 * the flag and clears it, asks the user whether to re-run, and runs one Asm2Runner per test case
 * of each repository inside a cancellable progress dialog. A cancel or a failure sets the flag
 * again, so runASM returns false and the next call offers the run again.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.InternalSoftwareErrorDialog;
import com.dalvinia.plugin.wpicore.wizards.asm.Asm2Runner;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ASMPreferencePageFamily {
	
	/**
	 * Every caller shares the one eagerly created instance, so the dirty flag is global to the
	 * plugin rather than per page.
	 */
	public static ASMPreferencePageFamily getInstance()
	{
		return INSTANCE;
	}
	
	/*******************************************************
	 * 
	 * Dirty state of the global ASM rules
	 */
	public void setDirty(boolean value)
	{
		_is_dirty = value;
	}
	
	public boolean isDirty()
	{
		return _is_dirty;
	}
	
	/**
	 * Returns true when nothing was pending or the run finished. Returns false when a task was
	 * cancelled or the run failed, which leaves the flag set.
	 */
	public boolean runASM(Shell shell)
	{
		
		if (! isDirty() ) return true;
		// The flag is cleared before the user is asked. Answering No therefore drops the pending
		// change, and the cancel and error paths below can set the flag again to mark an
		// incomplete run.
		setDirty(false);

		MessageBox mb = new MessageBox(shell.getShell(), SWT.YES| SWT.NO |  SWT.ICON_QUESTION );
		mb.setText(TextFactory.getText("ASMPreferencePageFamily.global_rules_changed_alert_title"));
		mb.setMessage(TextFactory.getText("ASMPreferencePageFamily.global_rules_changed_alert_text"));
		final int ret_val = mb.open();
		
		final List tasks = new ArrayList();
		// When the answer is No, the list stays empty and the progress dialog below still runs,
		// finishing at once with zero work.
		if (ret_val == SWT.YES) {

			for (Iterator i = RepositoryManager.getInstance().getRepositoryList().iterator(); i.hasNext();) {
				WptRepository repo = (WptRepository) i.next();
				List testcase_list = repo.getTestcaseList();
				for (Iterator j = testcase_list.iterator(); j.hasNext();)
					tasks.add(new Asm2Runner((HTTPTestCase) j.next()));
			}
			
		}
		
		try {
			// The first argument (true) forks the work off the UI thread, and the second (true)
			// lets the user cancel, which reaches the tasks through the monitor.
			new ProgressMonitorDialog (null).run(true, true, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// Each task gets one unit of work. For example, 2 repositories holding 15 and
					// 25 test cases give 40 units.
					SubMonitor sub_monitor = SubMonitor.convert(monitor, tasks.size());		
					try {
						for (Iterator i = tasks.iterator(); i.hasNext();) {
							final IRunnableWithProgress task = (IRunnableWithProgress) i.next();
							// Tasks are used only through IRunnableWithProgress. An
							// InterruptedException from any task ends the loop, and the remaining
							// test cases are skipped.
							task.run(sub_monitor.newChild(1));
						} // for
					} catch (InterruptedException e) {
						// The run was cancelled, so the flag is restored. The return value then
						// reports the run as incomplete.
						setDirty(true);
					} finally {
						sub_monitor.done();
					}
				}
			});
		} catch (Exception e1) {
			// Errors thrown out of a task by the dialog's run, along with failures of the dialog
			// itself, are logged, shown to the user and leave the rules marked as changed.
			Debug.log.out("Running ASM failed", e1);
			InternalSoftwareErrorDialog error = new InternalSoftwareErrorDialog(
				shell,
				TextFactory.getText("ASMPreferencePageFamily.error"), null);
			error.open();
			setDirty(true);
		}

		// This is true only when the run finished, or when the user declined and the cleared flag
		// stayed cleared.
		return ! isDirty();
	}
	
	/*******************************************************
	 * 
	 * Dirty state storage
	 */
	
	private boolean _is_dirty = false;
	
	/*******************************************************
	 * 
	 * Singleton pattern
	 */

	private final static ASMPreferencePageFamily INSTANCE = new ASMPreferencePageFamily();
	
}
