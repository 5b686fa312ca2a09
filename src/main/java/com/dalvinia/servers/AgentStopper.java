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
 * Helper runnable to restore the state of the server agents:
 * 
 * 1. Stop any agent tests (just in case they're still running)
 * 2. Re-enable the agent configuration (if not already re-enabled)
 */
class AgentStopper implements Runnable
{
   /**
    * The test id and name are read together under the model lock. The agent may still be null;
    * stopTest connects on demand.
    */
   AgentStopper(RemoteAgentServerMonitor monitor)
   {
       synchronized (monitor.getModelModificationLock())
       {
           LoadtestResult result = monitor._manager.getActiveService().getTest();
           _stopped_tests = Collections.singleton(result.getTestId());
           _test_name     = result.getName();
       }
       
       _agent         = monitor.peekAgent(); // <- can be null if no connection yet

       _configuration = (RemoteAgentServerMonitorConfiguration) monitor._configuration;
   }

   /**
    * This order is required because restoreConfigurationState depends on the _result set by
    * stopTest.
    */
   public void run()
   {
       stopTest();
       echoSuccessDiagnostic();
       restoreConfigurationState();
   }

   /**
    * Retries with no limit until one stopTest call returns without throwing. The calling thread
    * stays here until the agent can be reached.
    */
   private void stopTest()
   {
       boolean success;
       do
       {
           success = false;
           try
           {
               reconnectToAgent();
               _result = _agent.stopTest(_stopped_tests);
               /* If we make it this far without an exception, consider our job done - the agent either
                * recognized that the test is no longer running and removed it from its model, or it
                * noted its existence and sent it an STOP control message. */
               success = true;
           }
           catch (Throwable t)
           {
               // Ignore any failures, but log them for diagnostic purposes
               if (DEBUG_AGENT_STOPPER) Debug.log.out("AgentStopper - communication failure with agent", t);
               // Dropping the agent forces a fresh connection on the next pass.
               _agent = null;
               pauseForRetry();
           }
       } while (!success);
   }

   private void reconnectToAgent() throws RemoteException, NotBoundException
   {
       if (_agent == null)
       {
           _agent = ServerMonitorAgent.getMonitorAgent(_configuration);
       }
   }

   private static void pauseForRetry()
   {
       try
       {
           Thread.sleep(AGENT_STOP_RETRY_DELAY_MS);
       }
       catch (InterruptedException ie)
       {
           // An interrupt only shortens this delay; the retry loop in stopTest carries on.
           if (DEBUG_AGENT_STOPPER) Debug.log.out("AgentStopper - interrupted during retry delay", ie);
       }
   }

   private void echoSuccessDiagnostic()
   {
       if (!DEBUG_AGENT_STOPPER) return;
       // A null result falls through to the "no longer running" message.
       if (Boolean.TRUE.equals(_result))
       {
           // We definitely connected to the agent and confirmed that it stopped.
           Debug.log.out("AgentStopper - stopped test "+_test_name+" on engine "+_configuration.getHost());
       }
       else
       {
           // It successfully processed our stop command, but only because we got to the party too late.
           Debug.log.out("AgentStopper - reconnected to engine "+_configuration.getHost()+", but test "+_test_name+" is no longer running");
       }
   }
   
   private void restoreConfigurationState()
   {
       // Re-enables when the result is true or null, but not on an explicit false. This only
       // happens if the configuration is disabled and auto-enable is set.
       if (!Boolean.FALSE.equals(_result) && !_configuration.isEnabled() && _configuration.getAutoEnable())
       {
           try
           {
               _configuration.enable();
           }
           catch (Exception ex)
           {
               Debug.log.out("AgentStopper: re-established connection to agent but unable to restore configuration", ex);
           }
       }
   }

   /** "false" if we talked to the agent but it no longer has a record for our test */
   private Boolean _result = null;
   /** The agent, reset to null after any communication failure so the next attempt reconnects. */
   private IServerMonitorAgent _agent;
   private final RemoteAgentServerMonitorConfiguration _configuration;
   private final String _test_name;
   private final Collection<UUID> _stopped_tests;
   
   public static boolean DEBUG_AGENT_STOPPER = DebugProperties.getDebugState("AgentStopper.progress");
   /**
    * Read once when the class loads; later property changes do not affect the delay.
    */
   static final long AGENT_STOP_RETRY_DELAY_MS = SystemProperties.getInstance().getAgentPostMortemStopRetryDelay().toMilliSeconds();
}
