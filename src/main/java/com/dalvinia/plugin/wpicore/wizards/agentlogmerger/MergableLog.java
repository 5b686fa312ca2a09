package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.aldelix.util.TextFactory;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.util.StringUtils;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Container class representing one or more agent server monitor logs
 * eligible for merging into results.
 * <p>
 * When results able to receive the logs exist, the
 * {@link #merge(IProgressMonitor)} API moves the logs into them.
 */
public class MergableLog
{
	/**
	 * @param parent the source set this log belongs to
	 */
	MergableLog(final SourceSet parent)
	{
		_parent = parent;
		_results = new ArrayList<ResultsSelection>(2);
		_sources = new HashSet<AgentLogFileSource>();
	}
	
	/* (non-Javadoc)
	 * If mergable, uses the test name from one of the results
	 * that this log could be added to, otherwise uses the test name
	 * found in one of the agent log file descriptions.
	 */
	public String getName()
	{
		// Requires at least one result or one source; with neither, next() throws
		// NoSuchElementException.
		if (!_results.isEmpty()) return _results.iterator().next().getResult().getName();
		return _sources.iterator().next()._description.getTestName();
	}
	
	/**
	 * @return true if there are results currently targetable for a merge operation
	 */
	public boolean isMergable()
	{
		return !_results.isEmpty();
	}
	
	/**
	 * Downloads each source log and processes it into every result using
	 * an instance of {@link com.dalvinia.agent.server.AgentLogParser}.
	 * Merged logs are deleted from their agents.
	 * @param monitor progress monitor advanced once per source log
	 * @throws IOException
	 * @throws RemoteException
	 * @throws NotBoundException
	 */
	public void merge(IProgressMonitor monitor)
		throws IOException, RemoteException, NotBoundException
	{
		// Without a target result there is nothing to parse into, so unmergable logs are rejected
		// outright.
		if (!isMergable()) throw new UnsupportedOperationException();
		IAgentApplication agent;
		SerializableFile local_copy;
		AgentLogParser merge_engine;
		for (Iterator<AgentLogFileSource> iter = _sources.iterator(); iter.hasNext();)
		{
			final AgentLogFileSource source = iter.next();
			monitor.subTask(source._configuration.getHost());
			agent = source._configuration.getApplicationControl();
			// Each source file is downloaded once and parsed into every result.
			local_copy = agent.downloadFile(source._description.getRemoteFileLocation());
			try
			{
				for (Iterator<ResultsSelection> respiter = _results.iterator(); respiter.hasNext();)
				{
					merge_engine = new AgentLogParser(local_copy.getFile(), respiter.next().getResult());
					merge_engine.parse();
				}
				// The remote file is deleted only after every result has parsed it. A parse
				// failure leaves it on the agent.
				agent.deleteFiles(Collections.singleton(source._description.getRemoteFileLocation()));
				monitor.worked(1);
			}
			catch (IOException e)
			{
				String msg = e.getLocalizedMessage();
				// Some IOExceptions carry no message. performFinish() shows the cause's message,
				// so the replacement supplies readable text and keeps the original as its cause.
				if (msg == null) //give the user a readable message instead of none
				{
					final IOException repl = new IOException(
						TextFactory.getText("MergableLog.err_file_read", new Object[]{e.getClass().getSimpleName()}));
					repl.initCause(e);
					throw repl;
				}
				
				throw e;
			}
			finally
			{
				// The temporary local copy is removed whether parsing succeeded or threw.
				local_copy.cleanupTemporaryFiles();
			}
			// A source is dropped from this log only after a full success. A merge retried after a
			// failure therefore repeats only the sources that remain.
			iter.remove();
			
			
			_parent.ignore(source);
		} //end for
	} //end merge()
	
	/* (non-Javadoc)
	 * Helper method that joins the hosts of all attached agent sources
	 * into a readable list.
	 */
	private String getAgents()
	{
		Iterator<AgentLogFileSource> iter = _sources.iterator();
		List<String> hosts = new ArrayList<String>(_sources.size());
		for (AgentLogFileSource source; iter.hasNext();)
		{
			source = iter.next();
			hosts.add(source._configuration.getHost());
		}
		return StringUtils.formatForHumans(hosts);
	}
	
	/* (non-Javadoc)
	 * Joins the file paths of the repositories of all targetable results
	 * into a readable list.
	 */
	private String getRepos()
	{
		Iterator<ResultsSelection> iter = _results.iterator();
		List results = new ArrayList(_results.size());
		while (iter.hasNext())
		{
			results.add(iter.next().getRepository().getFilePath());
		}
		return StringUtils.formatForHumans(results);
	}
	
	/* (non-Javadoc)
	 * Collects the names of the server metric definitions of the results
	 * that still have a merge pending but aren't covered by any of
	 * the sources of this log.
	 */
	private Set<String> getRemainingAgents()
	{
		// A TreeSet sorts the names and merges duplicates found across several results.
		final Set<String> remaining = new TreeSet<String>();
		ServerMetricDefinition metric_def;
		for (Iterator<ResultsSelection> resiter = _results.iterator(); resiter.hasNext();)
		{
			nextDefinition: for (Iterator<ServerMetricDefinition> iter = 
				resiter.next().getResult().getDefinition()
					.getServerDefinition().getServerMetricDefinitions().iterator();
				iter.hasNext(); )
			{
				metric_def = iter.next();
				if (!metric_def.hasMergePending()) continue;
				
				for (Iterator<AgentLogFileSource> agentiter = _sources.iterator(); agentiter.hasNext();)
				{
					// A definition counts as covered when any source of this log carries its set
					// id. Only uncovered definitions with a merge pending are listed.
					if((agentiter.next()._description.getControllerMetricSetId() == metric_def.getSetId())) continue nextDefinition;
				}
				remaining.add(metric_def.getName());
			}
		}
		return remaining;
	}
	
	/**
	 * Builds a human-readable description of this log: the agents
	 * holding the file(s), the repositories it can be merged into if any,
	 * and the names of other agents whose logs are still pending a merge
	 * into those results.
	 * @param line_delim line delimiter placed between the parts
	 * @return the description
	 */
	public String getDescriptiveMessage(final String line_delim)
	{
		// 2048 is only the initial capacity, and the builder grows past it if needed.
		final StringBuilder sb = new StringBuilder(2048);
		
		sb.append(TextFactory.getText("MergableLog.agent_results", new Object[]{this.getAgents()})).append(line_delim);
		
		if (!isMergable()) sb.append(TextFactory.getText("MergableLog.no_repo"));
		else
		{
			sb.append(TextFactory.getText("MergableLog.has_repo", new Object[]{this.getRepos()}));
			Set<String> remaining_agent_results = getRemainingAgents();
			if (!remaining_agent_results.isEmpty())
			{
				sb.append(line_delim).append(
					TextFactory.getText("MergableLog.remaining_agents", new Object[]{StringUtils.formatForHumans(remaining_agent_results)}));
			}
		}
		
		return sb.toString();
	}
	
	@Override public String toString()
	{
		return getName();
	}
	/** results this log can be merged into */
	public final Collection<ResultsSelection> _results;
	public final Set<AgentLogFileSource> _sources;
	private final SourceSet _parent;
}
