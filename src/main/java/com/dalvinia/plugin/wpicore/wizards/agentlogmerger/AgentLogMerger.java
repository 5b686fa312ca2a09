package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Single-instance merger class for agent server monitor logs with controller repositories.
 * It is created by {@link #initialize()} and thereafter reads Repository
 * collection observable events and ServerMonitorConfigurationListener configuration events
 * to know when to invoke LogMergeWizard.
 */
public class AgentLogMerger implements ServerMonitorConfigurationListener, ListObserver
{
	private AgentLogMerger()
	{
	}
	
	/**
	 * Just creates the internal merger object and gives it to the parented manager listeners.
	 */
	public static void initialize()
	{
		// No static reference is kept; the two listener registrations below hold the instance.
		// Each call to initialize() registers one more instance.
		final AgentLogMerger me = new AgentLogMerger();
		ServerMonitorConfigurationManager.INSTANCE.addListener(me);
		RepositoryManager.getInstance().getRepositoryList().addObserver(me);
	}
	
	/* (non-Javadoc)
	 * Constructs and dispatches a runnable via the workbench building the log merger wizard.
	 * The internal flag is atomically switched to true so only one wizard is
	 * opened at a time; it is reset when the wizard closes.
	 */
	private void openWizard()
	{
		// compareAndSet lets only one caller schedule a dialog. The flag stays true from here
		// until the dialog closes, including while the runnable waits in the display queue.
		// asyncExec is needed because processDiscoveredLogs() runs on retriever threads, and SWT
		// widgets must be built on the display thread.
		if (_wizard_open.compareAndSet(false, true)) PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override public void run() {
				try {
					final WizardDialog wdialog = new WizardDialog(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(), new LogMergeWizard(AgentLogMerger.this));
					// open() blocks until the dialog closes. The finally resets the flag even if
					// building the dialog throws, so a later event can open a new wizard.
					wdialog.open();
				} finally { _wizard_open.set(false); }
			}
		});
	}
	
	/**
	 * Used by remote configuration {@link RemoteAgentLogRetriever} threads to add
	 * collections of {@link LogFileDescription} as they are found to their internal
	 * data.
	 * <p>
	 * As new sets of data are added, this is coordinated on {@link #_sources} to
	 * know when to invoke the log merging wizard.
	 * @param config parent config of the agent whose logs are being processed
	 * @param logs log files found on the agent of the given configuration
	 */
	void processDiscoveredLogs(final RemoteAgentServerMonitorConfiguration config, final Collection<LogFileDescription> logs)
	{
		// An empty batch registers nothing and never opens the wizard.
		if (logs.isEmpty()) return;
		final Collection<AgentLogFileSource> source_candidates = new ArrayList<AgentLogFileSource>(logs.size());
		for (LogFileDescription log : logs)
		{
			final AgentLogFileSource candidate = new AgentLogFileSource(config, log);
			source_candidates.add(candidate);
		}
		if (_sources.found(source_candidates)) openWizard();
	}
	
	/* Utility method that checks a list of repositories to see if they contain
	 * at least one test id referenced by the log merger source set.  If it does, invokes
	 * openWizard() */
	private void openWizardIfReferenceFound(final Collection<Repository> repos)
	{
		// openWizard() would also refuse a second wizard; this exit just skips scanning the
		// repositories.
		if (_wizard_open.get()) return; //a wizard is already pending or open
		
		final Set<?> repo_contents = _sources.getOutstandingTestIds();
		if (repo_contents.isEmpty()) return;
		Repository repo;
		LoadtestResult result;
		for (Iterator<Repository> iter = repos.iterator(); iter.hasNext();)
		{
			repo = iter.next();
			// The scan stops at the first matching test id, since one wizard covers every
			// outstanding source.
			for (Iterator<? extends LoadtestResult> respiter = ((List<? extends LoadtestResult>)repo.getTestResultList()).iterator(); respiter.hasNext();)
			{
				result = respiter.next();
				if (repo_contents.contains(result.getTestId()))
				{
					openWizard();
					return;
				}
			}
		}
	}
	
	@Override
	public void elementsAdded(final List sublist, final int index, final int length)
	{
		// The added range is [index, index + length). For example, index 3 and length 2 gives
		// elements 3 and 4.
		openWizardIfReferenceFound(sublist.subList(index, index + length));
	}
	
	/* all relevant events come through elementsAdded and elementReplaced */
	public void elementRemoved(final List sublist, final Object element, final int index) {}
	public void elementsRemoved(final List sublist){}
	public void elementsRemoved(final List sublist, final Collection col) {}
	public void elementsRetained(final List sublist, final Collection col) {}
	
	@Override
	public void elementReplaced(final List sublist, final int index)
	{
		openWizardIfReferenceFound(sublist.subList(index, index + 1));
	}
	
	/* we don't care about error messages */
	public void error(final List pList, final String message, final int severity){}
	
	/* nothing to do until a configuration becomes enabled, see configurationStateChanged() */
	@Override public void configurationAdded(final ServerMonitorConfiguration config) {}
	
	/**
	 * Launches a {@link RemoteAgentLogRetriever} thread when a remote agent
	 * configuration is enabled so log files on the agent can be discovered.
	 */
	@Override
	public void configurationStateChanged(final ServerMonitorConfiguration config)
	{
		// Disabled and non-remote configurations are ignored. Every enable event starts a new
		// retriever thread.
		if (!config.isEnabled() || !(config instanceof RemoteAgentServerMonitorConfiguration)) return;
		final RemoteAgentServerMonitorConfiguration remote_config = (RemoteAgentServerMonitorConfiguration)config;
		final Thread t = new Thread(
			CoreThreadUtils.getWpiCoreThreadGroup(),
			new RemoteAgentLogRetriever(remote_config, this),
			"Log file retriever for " + config.getHost());
		// Daemon, so a retriever still retrying does not keep the JVM alive. Its priority sits one
		// step above the minimum.
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY + 1);
		t.start();
	} //end configurationStateChanged() 
	
	/* we don't care about removed configs */
	@Override public void configurationRemoved(final ServerMonitorConfiguration remote_config){};
	
	/* (non-Javadoc)
	 * True while a wizard is pending or open; guards openWizard() against
	 * opening a second one.
	 */
	final AtomicBoolean _wizard_open = new AtomicBoolean(false);
	final SourceSet _sources = new SourceSet();
} //end AgentLogMerger
