/*
 * Remote interface through which a client drives a server monitor agent over RMI. It declares
 * calls to wait for live or test samples, list the agent's logs, set and read the monitoring
 * configuration, and prepare, start and stop a test. It also holds constants shared by the agent
 * and its callers, including the test id used for manual collection and the set id that means no
 * test set. setConfiguration declares IOException rather than RemoteException; since
 * RemoteException is a subclass of IOException, remote failures still fit that declaration.
 */
package com.dalvinia.agent.server;

import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.UUID;

public interface IServerMonitorAgent extends Remote
{
		
		/**
		 * Fixed string identifiers that agent and client must both use unchanged.
		 */
		public static final String																	RMI_ID							=
																														"PeltaNorServerMonitorAgent";
		public static final String																	AGENT_BROADCAST_SERIAL	=
																														"Agent-Broadcast";
		
		/**
		 * A test Id marking a test for manually collected metrics.  
		 */
		public static final UUID																		MANUAL_TEST_ID	=
				new UUID(1224979098644775048l, 1432748032l);
		
		/**
		 * AgentLogParser maps samples carrying this id to its own set id, and a PlaybackError with
		 * set id -1 is given the parser's set id the same way.
		 */
		public static final int	NO_TEST_METRIC_SET_ID	= -1;
		
		public ISample waitForNextLiveSample(int count) throws InterruptedException,PerformanceMonitorException,RemoteException;
		
		public Object waitForNextTestSample(int source) throws InterruptedException,RemoteException;
		
		
		/**
		 * AgentCacheFile.readDescription builds LogFileDescription values from a log's name, test
		 * id and set id header fields.
		 */
		public Collection<LogFileDescription> getAvailableLogs() throws RemoteException;
		
		public int setConfiguration(MonitorConfiguration config) throws IOException,PerformanceMonitorException ;
		
		public MonitorConfiguration getConfiguration() throws RemoteException;
		
		public boolean prepareForTest(String name,UUID test,int set,Duration max_test_duration)
										throws PerformanceMonitorException,RemoteException;
		
		public int startTestIn(int wait_before_requested_test_start_time_ms,Duration max_test_duration) throws RemoteException;

		public Boolean stopTest(Collection<UUID> logfiles_to_recover) throws PerformanceMonitorException,RemoteException;
		

}
