package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.aldelix.util.Debug;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.util.Collection;

/**
 * Polls the {@link ServerMonitorAgent} of a remote agent configuration
 * for available server monitor logs and hands them to the
 * {@link AgentLogMerger}.
 */
public class RemoteAgentLogRetriever implements Runnable
{
	RemoteAgentLogRetriever(final RemoteAgentServerMonitorConfiguration config, final AgentLogMerger merger)
	{
		if (config == null | merger == null) throw new NullPointerException();
		_config = config;
		_merger = merger;
	}
	
	/* (non-Javadoc)
	 * Asks the agent for its available logs and passes them to the merger.
	 * Checked failures, e.g. an agent that can't be contacted yet, are
	 * logged and retried after a delay for as long as the configuration
	 * stays enabled.  Runtime exceptions are rethrown.
	 */
	@Override
	public void run()
	{
		IServerMonitorAgent agent;
		
		// The loop ends after one successful delivery, or once the configuration is disabled.
		// Checked failures, such as an unreachable agent, loop back and retry.
		while (_config.isEnabled())
		{
			try
			{
				agent = ServerMonitorAgent.getMonitorAgent(_config.getAddress());
				Collection<LogFileDescription> logs = agent.getAvailableLogs();
				_merger.processDiscoveredLogs(_config, logs);
				// Only one successful poll is made. Logs the agent produces later are not seen by
				// this thread.
				break;
			}
			catch (RuntimeException rte)
			{
				// Rethrown so the catch below does not turn it into a retry. It ends this thread.
				throw rte;
			}
			catch (Exception connection_err)
			{
				Debug.log.out("AgentLogMerger: unable to communicate with agent for existing log files", connection_err);
				pauseForRetryDelay();
			}
		}
	} //run()
	
	/* (non-Javadoc)
	 * Suspends the polling thread between retries.
	 */
	private void pauseForRetryDelay()
	{
		try
		{
			// Waits 4 × 1000 ms, i.e. 4 seconds, between attempts.
			Thread.sleep(4 * 1000);
		}
		catch (InterruptedException e1) 
		{
			// An interrupt only shortens the wait, and the loop continues. Disabling the
			// configuration is the only way to stop retries.
			Debug.log.out("AgentLogMerger: interrupted while retrying log poll for agent " + _config.getHost(), e1);
		}
	}
	
	private final RemoteAgentServerMonitorConfiguration _config;
	private final AgentLogMerger _merger;
} //end RemoteAgentLogRetriever
