/*
 * Runs a report export as a background job. It picks a directory exporter or an archive exporter
 * based on the destination, then calls doWork until no work remains, mapping workDone/workToDo
 * onto a 1000-unit progress monitor. Any failure during work or close becomes a localized message
 * in _failure_message, which later decides whether the completion action opens an information
 * dialog or an error dialog. When the job runs inside a progress dialog, the result is shown at
 * once on the UI thread; otherwise the job stays in the progress view with the completion action
 * attached.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.ReportArchiveExporter;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.builder.ReportExporter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.IProgressConstants;

public class ReportExportJob
       extends Job
{
	/** If <code>true</code>, logs how long the export took */
	public static boolean             DEBUG_TIMING = DebugProperties.getDebugState("ReportExportJob.timing");
	
	/** Information to drive the dialog */
	private ReportExportConfig        _config;
	
	/** The displayed shell */
	private Shell                     _shell;
	
	/** Error message optionally delivered to shell */
	private String                    _failure_message = null;
	
	
	
	public ReportExportJob(
		ReportExportConfig	config,
		Shell               shell
	)
	{
		super(TextFactory.getText("Report_Export_Progress"));

		_config    = config;
		_shell     = shell;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public IStatus run(
		IProgressMonitor monitor
	)
	{
		// A destination that is a directory gets a plain ReportExporter; any other destination
		// gets an archive exporter, with the system-wide precompiled-export flag passed through.
		ReportExporter    exporter = (_config._destination.isDirectory())
									 ? new ReportExporter(_config)
									 : new ReportArchiveExporter
									 (
										_config, 
										SystemProperties
										 .getInstance()
										 .isPrecompiledReportExportEnabled()
									 );
		long              start    = System.nanoTime();
		
		// Counts the monitor units already reported, out of the 1000 given to beginTask.
		int               old      = 0;
		
		monitor.beginTask(TextFactory.getText("Writing_files..."), 1000);
		
		while (exporter.hasMoreWork())
		{
			// Cancellation closes the exporter and returns at once, without calling monitor.done()
			// or attaching the completion action.
			if (monitor.isCanceled())
			{
				try
					{ exporter.close(); }
				catch(IOException e)
					{ Debug.log.out("ReportExportDialog.run() - ", e); }
				
				return Status.CANCEL_STATUS;
			}
			
			try
			{
				String           next_message = exporter.doWork();
				
				// Only steps that return a message update the subtask label and the progress bar.
				if (next_message != null)
				{
					monitor.subTask(next_message);
					
					double    progress = (double) exporter.workDone() / exporter.workToDo() * 1000.0;
					
					// At most one unit is reported per step. For example, 3 of 10 done gives
					// 300.0, and if old is 120 it becomes 121, so the bar catches up with the
					// ratio only over later steps.
					if (progress > old)
					{
						++old;
						
						monitor.worked(1);
					}
				}
			}
			catch (Exception e)
			{
				_failure_message = TextFactory.getText("ReportExportJob.failure_detail", new Object[]{e.getMessage()});
				
				Debug.log.out("ReportExportDialog.run() - ", e);
				
				// Any exception ends the loop; the exporter is still closed below. A cancel
				// returns earlier and closes it there.
				break;
			}
		}
		try			
			{ exporter.close(); }
		catch(IOException e)
		{
			// A close failure replaces any message set earlier in the loop, so only the last
			// failure is shown.
			_failure_message = TextFactory.getText("ReportExportJob.failure_detail", new Object[]{e.getMessage()});
			Debug.log.out("ReportExportDialog.run() - ", e);
		}
		
		monitor.done();
		
		long               delay = System.nanoTime() - start;
		
		if (DEBUG_TIMING)
			Debug.log.out("Report Export took " + TimeUnit.NANOSECONDS.toSeconds(delay) + " seconds");

		
		// In a dialog the user is watching, so results appear now; otherwise KEEP_PROPERTY keeps
		// the finished job listed so its action can be run later.
		if (isModal(this))
			showResults();
		else
		{
			setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.TRUE);
			setProperty(IProgressConstants.ACTION_PROPERTY, getCompletionAction());			
		}
		
		// A failure returns CANCEL_STATUS, not an error status, so the failure reaches the user
		// only through the completion action.
		return (_failure_message == null) ? Status.OK_STATUS : Status.CANCEL_STATUS; 
	}
	
	/**
	 * @return	An action that shows the success or failure of the export
	 */
	protected Action getCompletionAction()
	{
		Action				completions = new Action(TextFactory.getText("Show_Report_Export_Results"))
		{
			/* (non-Javadoc)
			 * @see org.eclipse.jface.action.Action#run()
			 */
			public void run()
			{
				// The creating shell may be gone by the time the action runs from the progress
				// view, so the active shell is used instead.
				Shell	parent = (_shell == null || _shell.isDisposed())
								 ? Display.getDefault().getActiveShell()
								 : _shell;
				
				if (_failure_message == null)
					MessageDialog.openInformation
					(
						parent,
						TextFactory.getText("ReportExportJob.success"),
						TextFactory.getText("ReportExportJob.success_detail", new Object[]{_config._destination.getAbsolutePath()})
					);
				else
					MessageDialog.openError
					(
						parent, 
						TextFactory.getText("ReportExportJob.failure"), 
						_failure_message
					);
			}
										
		};
		
		return completions;
	}

	/**
	 * Returns <code>true</code> if job is running in dialog
	 * @param job					The job to be queried
	 * @return						<code>true</code> if is open in a dialog
	 */
	public boolean isModal(
		Job		job
	)
	{
		Boolean  isModel = (Boolean) job.getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
		
		// A missing property is treated as not running in a dialog.
		return (isModel == null) ? false : isModel.booleanValue();
	}
	
	/**
	 * Displays results of the operation in blocking dialog
	 */
	protected void showResults()
	{
		// run() executes on a job thread, and SWT dialogs must be opened on the display thread, so
		// the action is posted with asyncExec.
		Display.getDefault().asyncExec
		(
			new Runnable()
			{
				/* (non-Javadoc)
				 * @see java.lang.Runnable#run()
				 */
				public void run()
				{
					getCompletionAction().run();
				}
			}
		);
	}
}
