/*
 * Defines the "start-log" agent command, which takes an optional -n log name and -p sample period
 * and starts manual monitoring with caching. execute resolves the name and the period, then
 * refreshes counters, prepares the manual test and starts it, all while holding the agent's lock.
 * If preparation reports that caching is off, the manual test is stopped and an error is printed
 * instead of starting. A PerformanceMonitorException is logged rather than rethrown.
 */
package com.dalvinia.agent.server;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.commands.AgentCommand;
import com.dalvinia.agent.commands.CommandParent;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Duration;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Monitor Agent command for starting a system log of monitoring data to a
 * cache file.
 */
public class StartLogCommand
  extends AgentCommand
{
  public StartLogCommand(CommandParent parent, ServerMonitorAgent agent)
  {
    super("start-log", parent);

    // A null agent is rejected at construction, so execute can use _agent without checking it.
    if (agent == null)
    {
      throw new NullPointerException();
    }
    _agent = agent;

    Options opts = getOptions();
    opts.addOption("n", TextFactory.getText("name"), true, TextFactory.getText("StartLogCommand.name_description"));
    opts.addOption("p", SAMPLE_PERIOD_ARG, true, TextFactory.getText("StartLogCommand.period_description"));
  }

  private Duration getSamplePeriod(CommandLine cl)
    throws ParseException
  {
    String supplied = cl.getOptionValue(SAMPLE_PERIOD_ARG);
    Duration period;
    if (supplied != null)
    {
      period = Duration.parseUserSuppliedDuration(supplied);
    }
    else
    {
      // use the default sample period duration:
      period = SystemProperties.getInstance().getDefaultSamplePeriodDuration();
    }
    return period;
  }

  @Override
  protected void execute(CommandLine cl)
    throws ParseException
  {
    // The default name is built on every call, even when -n is given, because it is passed as the
    // fallback argument.
    String name = cl.getOptionValue('n', synthesizeLogfileName());
    Duration sample_period = getSamplePeriod(cl);

    try
    {
      // Holding the agent's monitor keeps refresh, prepare and start together as one step against
      // StopLogCommand, which locks the same agent.
      synchronized (_agent)
      {
        _agent.refreshCounters();

        MonitorConfiguration config = _agent.getConfiguration();
        boolean caching = _agent.prepareForTest(name, IServerMonitorAgent.MANUAL_TEST_ID, -1, sample_period);
        // When prepareForTest returns false, stopTest is called with the manual test id and the
        // method returns before startTestIn.
        if (!caching)
        {
          _agent.stopTest(Collections.singleton(IServerMonitorAgent.MANUAL_TEST_ID));
          System.out.println(TextFactory.getText("StartLogCommand.logging_error"));
          return;
        }

        // The sample id comes from the configuration read before prepareForTest, and a zero
        // latency asks for the start without delay.
        _agent.startTestIn(config.getSampleId(), new Duration(0L, Duration.Unit.MILLISECONDS));
      }
    }
    catch (PerformanceMonitorException pme)
    {
      Debug.log.out(TextFactory.getText("StartLogCommand.monitor_error"), pme);
    }
  }

  private static String synthesizeLogfileName()
  {
    // The name is the timestamp, then five hex digits, then "_agent_log". For each digit,
    // Math.random() * 16 lies in [0, 16), so floor gives 0 to 15; for example, 0.7 * 16 = 11.2
    // floors to 11 and becomes "b".
    String timestamp = new java.text.SimpleDateFormat("yyyy_MM_dd_HHmmss_zzz", Locale.getDefault()).format(new Date());

    String letters = "";
    for (int i = 0; i < 5; ++i)
    {
      letters += Integer.toHexString((int)Math.floor(Math.random() * 16.0));
    }

    return timestamp + "_" + letters + "_agent_log";
  }

  private final ServerMonitorAgent _agent;
  /**
   * Both addOption and getOptionValue use this same looked-up long name, so they stay in step
   * whatever the text resource returns.
   */
  private static final String SAMPLE_PERIOD_ARG = TextFactory.getText("StartLogCommand.sample_period");
}
