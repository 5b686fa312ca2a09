package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.NotBoundException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;

/**
 * Wizard for merging agent logs into the repositories holding the matching
 * test results.  It is opened when {@link AgentLogMerger#_sources} finds
 * logs that can be merged.  After the finish button is hit, the checked
 * logs are downloaded from their agents and merged into the results, and
 * the logs the user chose to discard (collected in #_logs_to_remove) are
 * deleted from the agents.
 */
public class LogMergeWizard extends WpiWizard
{	
	public LogMergeWizard(final AgentLogMerger merger)
	{
		_log_merger = merger;
		// Required for getContainer().run() in performFinish() to show a progress bar.
		setNeedsProgressMonitor(true);
	}
	
	/* (non-Javadoc)
	 * Adds the introduction page followed by the log selection page.
	 */
	@Override
	public void addPages()
	{		
		/* wizard page 1 */
		_intro_page = new PlainTextWizardPage("LogMerger.intro", null);
		_intro_page.configureText("LogMergeWizard.intro", null, null, null, null);
		addPage(_intro_page);
		/* wizard page 2 */
		_selection_page = new LogSelectionPage();
		// Finish stays disabled until the page-change listener in setContainer() fills this page.
		_selection_page.setPageComplete(false);
		addPage(_selection_page);
	}
	
	/* (non-Javadoc)
	 * Registers a one-shot page change listener which fills the selection
	 * page with the available merge operations when it is first shown and
	 * marks it complete, enabling the finish button.  The listener then
	 * removes itself so later page changes don't reconfigure the page.
	 */
	@Override
	public void setContainer(final IWizardContainer container)
	{
		super.setContainer(container);
		// With any other container type, no listener is added, so the selection page is never
		// filled or marked complete.
		if (container instanceof IPageChangeProvider)
		{
			((IPageChangeProvider)container).addPageChangedListener(new IPageChangedListener()
			{
				@Override
				public void pageChanged(PageChangedEvent event)
				{
					if (event.getSelectedPage() != _selection_page) return;
					_selection_page.setSources(_log_merger._sources.getAvailableMergeOperations());
					_selection_page.setPageComplete(true);
					// Removing the listener inside its own callback makes it fire once. Returning
					// to the page keeps the user's checks instead of resetting them.
					event.getPageChangeProvider().removePageChangedListener(this);
				}
			});
		}
	}
	
	/* (non-Javadoc)
	 * Gets the selected logs for merge from the UI page and then uses
	 * the {@link IWizardContainer} to show a progress bar while the
	 * logs are merged into their results and discarded logs are deleted
	 * from the agents.
	 */
	@Override
	public boolean performFinish()
	{
		final WizardPage cur_page = (WizardPage)getContainer().getCurrentPage();
		cur_page.setMessage(TextFactory.getText("LogMergeWizard.in_progress"), IMessageProvider.INFORMATION);
		String op_result_err_msg = null;
		
		try
		{
			final Collection<MergableLog> logs_to_merge = _selection_page.getLogsToMerge();
			// fork=true runs the work off the display thread. cancelable=true shows a cancel
			// button.
			getContainer().run(true, true, new IRunnableWithProgress()
			{
				/* one unit per log source to merge plus one per agent with logs to
				 * discard; a single unit of work is reported as unknown */
				private int getWorkToDo()
				{
					int ops = 0;
					for (MergableLog log : logs_to_merge) ops += log._sources.size();
					ops += _logs_to_remove.size();
					// One unit per merged source plus one per agent with discards. For example,
					// two logs of three sources each plus one agent gives 7. A total of exactly 1
					// shows an indeterminate bar instead.
					if (ops == 1) ops = IProgressMonitor.UNKNOWN;
					return ops;
				}
				
				/* (non-Javadoc)
				 * Determines the amount of work to do and then use the IProgressMonitor to
				 * advance it while doing mergeLogs() followed by discardLogs() */
				@Override public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException
				{
					monitor.beginTask(TextFactory.getText("LogMergeWizard.task_name"), getWorkToDo());
					try
					{
						// Merging runs before discarding. An exception in either stops the
						// remaining work and is wrapped so the container rethrows it as
						// InvocationTargetException.
						mergeLogs(monitor);
						discardLogs(monitor);
						monitor.done();
					}
					catch (IOException ioe)
					{
						throw new InvocationTargetException(ioe);
					}
					catch (NotBoundException remote_err)
					{
						throw new InvocationTargetException(remote_err);
					}
				}
				
				/* for each selected merge result, call its merge() method passing
				 * back a progress monitor */
				private void mergeLogs(IProgressMonitor monitor)
					throws IOException, NotBoundException
				{
					for (MergableLog log : logs_to_merge) log.merge(monitor);
				}
				
				/* deletes the logs the user chose to discard from their agents */
				private void discardLogs(IProgressMonitor monitor)
					throws IOException, NotBoundException
				{
					Map.Entry<RemoteAgentServerMonitorConfiguration, Set<IFilePath>> entry;
					for (Iterator<Map.Entry<RemoteAgentServerMonitorConfiguration, Set<IFilePath>>> iter = _logs_to_remove.entrySet().iterator(); iter.hasNext();) {
						entry = iter.next();
						monitor.subTask(entry.getKey().getHost());
						final IAgentApplication agent = entry.getKey().getApplicationControl();
						agent.deleteFiles(entry.getValue());
						// Each agent's entry is dropped after its delete succeeds. A finish
						// retried after a failure therefore only repeats the agents not yet
						// handled.
						iter.remove();
						monitor.worked(1);
					}
				}
			}
			);
		}
		catch (InvocationTargetException err)
		{
			Debug.log.out("LogMergeWizard - error merging selected logs from agents", err);
			op_result_err_msg = TextFactory.getText("LogMergeWizard.failed", new Object[]{err.getCause().getLocalizedMessage()});
		}
		catch (InterruptedException canceled)
		{
			op_result_err_msg = TextFactory.getText("LogMergeWizard.cancelled"); 
		}
		
		// A null message clears any earlier error. Returning false keeps the wizard open so the
		// user can retry or cancel.
		cur_page.setErrorMessage(op_result_err_msg);
		return op_result_err_msg == null;
	}//end performFinish()
	
	private PlainTextWizardPage _intro_page;
	LogSelectionPage _selection_page;
	/**
	 * The discard button writes this map on the display thread, and the forked runnable empties
	 * it. Entries are only deleted from agents if finish runs, so cancelling deletes nothing.
	 */
	final AgentLogMerger _log_merger;
	/**
	 * Log files the user chose to discard, per agent configuration.
	 * They are deleted from the agents at the end of {@link #performFinish()}.
	 */
	final Map<RemoteAgentServerMonitorConfiguration, Set<IFilePath>> _logs_to_remove
		= Collections.synchronizedMap(new HashMap<RemoteAgentServerMonitorConfiguration, Set<IFilePath>>());
} //end LogMergeWizard()
