package com.dalvinia.servers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.net.InetSocketAddress;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * This class is responsible for stopping the current test on a server
 * monitor agent.  It keeps retrying, reconnecting to the agent as needed,
 * until the agent answers the stop call.
 * <P>
 * The class implements <tt>Runnable</tt> so instances of this class may be
 * used as threads.  The constructor takes the local in-process
 * representation of the server monitor agent
 * (<tt>RemoteAgentServerMonitor</tt>) and copies the test information it
 * needs while holding that monitor's model modification lock, so the
 * stopping can be forked immediately afterwards.
 * </P>
 */

class AgentStopper implements Runnable {

    /**
     * Establishes an instance of the class for processing a specific agent.
     * @param   p_mgr       The agent monitor from which the active test, the
     *                      agent, its address and its configuration are obtained.
     */
    AgentStopper(final RemoteAgentServerMonitor p_mgr) {
        // Obtain the objects needed by run() while interlocked with the
        // owning agent monitor just in case it happens to be in the
        // midst of undergoing a change of state.
        synchronized (p_mgr.getModelModificationLock()) {
            final LoadtestResult test = p_mgr._manager.getActiveService().getTest();
            // This holds only the one test that was active when the stopper was built, so a later
            // test on the same agent is not stopped by this instance.
            _stopped_tests = Collections.singleton(test.getTestId());
            _test_name = test.getName();
        }
        // These are read outside the lock. If no agent handle is cached, the first attempt
        // connects by address.
        _agent = p_mgr.peekAgent();
        _agent_address = p_mgr._agent_address;
        _configuration = (RemoteAgentServerMonitorConfiguration) p_mgr._configuration;
    }/*Constructor*/

    /**
     * Stops the test on the agent, retrying until the agent answers,
     * then logs the outcome and re-enables the agent monitor
     * configuration if appropriate.
     */
    @Override
    public void run() {
        stopTest();
        echoSuccessDiagnostic();
        restoreConfigurationState();
    }/*run*/


    /**
     * Calls the agent's stop method for the current test, reconnecting
     * to the agent and pausing between attempts until a call succeeds.
     */

    private void stopTest() {
        boolean stopped = false;
        do {
            try {
                // Re-(re)-connect as necessary
                // Call agent with the status that its associated test should quit
                reconnectToAgent();
                _result = _agent.stopTest(_stopped_tests);
                stopped = true; // Cooperative agent that got the message
            } catch (Throwable t) {
                if (DEBUG_AGENT_STOPPER)
                    Debug.log.out("AgentStopper - communication failure with agent",t);
                // Clearing the handle makes the next attempt look the agent up again by address,
                // because reconnectToAgent connects only while the handle is null.
                _agent = null;
                pauseForRetry();
            }
        } while (!stopped);
    }/*stopTest*/

    private void reconnectToAgent() throws RemoteException, NotBoundException {
        if (_agent == null)
            _agent = ServerMonitorAgent.getMonitorAgent(_agent_address);
    }/*reconnectToAgent*/
    
    /**
     * Pauses execution so that a failed operation may be retried.
     * An interruption only ends the pause early; retrying continues.
     */
    private static void pauseForRetry() {
        try {
            Thread.sleep(AGENT_STOP_RETRY_DELAY_MS);
        } catch (InterruptedException e) {
            if(DEBUG_AGENT_STOPPER)
                Debug.log.out("AgentStopper - interrupted during retry delay",e);
        }
    }/*pauseForRetry*/


    /**
     * Reports the outcome of the stop call to the debug log
     * if the debug log is enabled.
     */
    private void echoSuccessDiagnostic() {
        if (!DEBUG_AGENT_STOPPER) {
            return;
        }
        // A null answer falls through to the "no longer running" message.
        if (Boolean.TRUE.equals(_result)) {
            Debug.log.out("AgentStopper - stopped test " + _test_name + " on engine " + _configuration.getHost());
        } else {
            Debug.log.out("AgentStopper - reconnected to engine " + _configuration.getHost() + ", but test " + _test_name + " is no longer running");
        }
    }/*echoSuccessDiagnostic*/


    /**
     * Reestablishes the agent monitor's <tt>ENABLED</tt> state if
     * the configuration is currently disabled and set to auto-enable.
     */
    private void restoreConfigurationState() {
        // Unless the agent reported the test was not running, the agent
        // monitor configuration is re-enabled (if necessary)
        if (Boolean.FALSE.equals(_result)) {
            return;
        }
        // A configuration that is already enabled, or has auto-enable off, is left as it is.
        if (!_configuration.isEnabled() && _configuration.getAutoEnable()) {
            try {
                _configuration.enable();
            } catch (Exception e) {
                Debug.log.out(
                        "AgentStopper: re-established connection to agent but unable to restore configuration",e);
            }
        }
    }/*restoreConfigurationState*/


    private Boolean _result = null;                                     // Agent's answer to the stop call, null if none yet
    private IServerMonitorAgent _agent;                                 // Target agent
    private final InetSocketAddress _agent_address;                     // Target agent address
    private final RemoteAgentServerMonitorConfiguration _configuration; // Target configuration (for auto-enable check)
    private final String _test_name;                                    // Current test name
    private final Collection<UUID> _stopped_tests;                      // Current test id to stop

    /**
     * Set <tt>true</tt> to output activity and error debug messages.
     */
    public static boolean DEBUG_AGENT_STOPPER = DebugProperties.getDebugState("AgentStopper.progress");

    /**
     * How long to wait between test stop attempts.
     */
    static final long AGENT_STOP_RETRY_DELAY_MS = SystemProperties.getInstance().getAgentPostMortemStopRetryDelay().toMilliSeconds();
}/****** End AgentStopper *****/
