/*
 * Defines the "stop-log" agent command with a -f flag. execute always asks the agent to stop the
 * manual test id; with -f it also adds the agent's current active test id. Under the agent's lock
 * it calls stopTest once, then prints one of three messages chosen by the Boolean it returns:
 * null, FALSE or TRUE. A PerformanceMonitorException is logged rather than rethrown.
 */
package com.dalvinia.agent.server;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.commands.AgentCommand;
import com.dalvinia.agent.commands.CommandParent;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

/**
 * Monitor Agent command for stopping a system log of monitoring data to a
 * cache file.
 */
public class StopLogCommand
  extends AgentCommand
{
  public StopLogCommand(CommandParent parent, ServerMonitorAgent agent)
  {
    super("stop-log", parent);

    if (agent == null)
    {
      throw new NullPointerException();
    }
    _agent = agent;

    getOptions().addOption("f", TextFactory.getText("force"), false, TextFactory.getText("StopLogCommand.force_description"));
  }

  @Override
  protected void execute(CommandLine cl)
    throws ParseException
  {
    // The set holds at most two ids here: the manual id and possibly the active one.
    Set<UUID> testids = new HashSet<UUID>(4);
    testids.add(IServerMonitorAgent.MANUAL_TEST_ID);
    try
    {
      Boolean success;
      // Locking the agent keeps the read of the active id and stopTest together, and orders them
      // against StartLogCommand's locked start.
      synchronized (_agent)
      {
        if (cl.hasOption('f'))
        {
          // force option: also stop the currently active test, if any:
          UUID testid = _agent.getActiveTestId();
          // If the active id equals the manual id, the set keeps only one copy.
          if (testid != null)
          {
            testids.add(testid);
          }
        }
        success = _agent.stopTest(testids);
      }

      // success is a Boolean object, so null must be checked first; unboxing it would throw.
      if (success == null)
      {
        // no test was active
        System.out.println(TextFactory.getText("StopLogCommand.no_test"));
      }
      else if (Boolean.FALSE.equals(success))
      {
        // an external test was active
        System.out.println(TextFactory.getText("StopLogCommand.external_test"));
      }
      else
      {
        // a manual test was ended
        System.out.println(TextFactory.getText("StopLogCommand.test_stopped"));
      }
    }
    catch (PerformanceMonitorException pme)
    {
      Debug.log.out(TextFactory.getText("StopLogCommand.stop_error"), pme);
    }
  }

  private final ServerMonitorAgent _agent;
}
