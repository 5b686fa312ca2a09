/*
 * Stops, on a remote monitoring agent, the load test that was active when the stopper was built,
 * retrying until one stopTest call returns, and then may re-enable the monitor configuration. The
 * constructor captures the test id, test name, agent and configuration, reading the test under the
 * monitor's model modification lock. run then calls stopTest, echoSuccessDiagnostic and
 * restoreConfigurationState in that order, and they share _agent and _result.
 */
package com.dalvinia.servers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * Stop the active test on the remote agent, retrying until the agent answers,
 * then restore the monitor configuration if needed.
 */
class AgentStopper implements Runnable
{
	AgentStopper(RemoteAgentServerMonitor monitor)
	{
		synchronized (monitor.getModelModificationLock())
		{
			LoadtestResult result = monitor._manager.getActiveService().getTest();
			// Only the test active at construction is stopped, even if another test is active by
			// the time run executes.
			_stopped_tests = Collections.singleton(result.getTestId());
			_test_name = result.getName();
		}
		_agent = monitor.peekAgent();
		_configuration = (RemoteAgentServerMonitorConfiguration) monitor._configuration;
	}

	@Override
	public void run()
	{
		stopTest();
		echoSuccessDiagnostic();
		restoreConfigurationState();
	}

	private void stopTest()
	{
		boolean success = false;
		do
		{
			try
			{
				reconnectToAgent();
				// Any Throwable counts as a failure, and the loop has no attempt limit.
				_result = _agent.stopTest(_stopped_tests);
				success = true;
			}
			catch (Throwable t)
			{
				if (DEBUG_AGENT_STOPPER) Debug.log.out("AgentStopper - communication failure with agent", t);
				// Drops the reference so the next pass through reconnectToAgent builds a new
				// connection from the configuration.
				_agent = null;
				pauseForRetry();
			}
		}
		while (!success);
	}

	private void reconnectToAgent() throws RemoteException, NotBoundException
	{
		// If the previous attempt failed, reconnect to the agent.
		if (_agent == null) _agent = ServerMonitorAgent.getMonitorAgent(_configuration);
	}

	private static void pauseForRetry()
	{
		// wait a bit before retrying
		try
		{
			Thread.sleep(AGENT_STOP_RETRY_DELAY_MS);
		}
		catch (InterruptedException ie)
		{
			// The interrupt is logged and not rethrown, so the retry loop keeps going.
			if (DEBUG_AGENT_STOPPER) Debug.log.out("AgentStopper - interrupted during retry delay", ie);
		}
	}

	private void echoSuccessDiagnostic()
	{
		if (!DEBUG_AGENT_STOPPER) return;

		// A null result also takes the "no longer running" branch.
		if (Boolean.TRUE.equals(_result))
			Debug.log.out("AgentStopper - stopped test " + _test_name + " on engine " + _configuration.getHost());
		else
			Debug.log.out("AgentStopper - reconnected to engine "
				+ _configuration.getHost()
				+ ", but test "
				+ _test_name
				+ " is no longer running");
	}

	private void restoreConfigurationState()
	{
		// Re-enables only when stopTest did not return FALSE, the configuration is disabled, and
		// auto-enable is set; a null result still goes on.
		if (Boolean.FALSE.equals(_result) || _configuration.isEnabled() || !_configuration.getAutoEnable()) return;
		try
		{
			_configuration.enable();
		}
		catch (Exception ex)
		{
			Debug.log.out("AgentStopper: re-established connection to agent but unable to restore configuration",
				ex);
		}
	}

	/**
	 * Holds what stopTest returned; it stays null until run has reached the agent.
	 */
	private Boolean _result = null;
	private IServerMonitorAgent _agent;
	private final RemoteAgentServerMonitorConfiguration _configuration;
	private final String _test_name;
	private final Collection<UUID> _stopped_tests;

	public static boolean DEBUG_AGENT_STOPPER = DebugProperties.getDebugState("AgentStopper.progress");
	/**
	 * Read once, when the class loads.
	 */
	static final long AGENT_STOP_RETRY_DELAY_MS = SystemProperties.getInstance()
		.getAgentPostMortemStopRetryDelay()
		.toMilliSeconds();
}
