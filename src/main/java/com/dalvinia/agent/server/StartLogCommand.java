/*
 * Registers the "start" agent command with name and sample-period options. On execute it starts a
 * manual log on the agent: it refreshes counters, prepares a test under the manual test id, then
 * either starts it at once or stops it and prints an error. The sequence runs under the agent's
 * lock, so other code synchronizing on the agent cannot interleave with it. Monitor failures are
 * logged rather than rethrown.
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
 * A command that instructs the ServerMonitorAgent
 * to collect a data log
 */
public class StartLogCommand extends AgentCommand {

   private final ServerMonitorAgent _agent;
   
   public StartLogCommand(final CommandParent parent, final ServerMonitorAgent agent) {
      super("start", parent);
      // A null agent is rejected here rather than failing later in execute.
      if (agent == null) {
         throw new NullPointerException();
      }
      _agent = agent;
      
      Options opts = this.getOptions();
      opts.addOption("n", TextFactory.getText("name"), true, TextFactory.getText("StartLogCommand.name_description"));
      // The period option is registered under SAMPLE_PERIOD_ARG, the same key getSamplePeriod
      // reads it back with.
      opts.addOption("p", SAMPLE_PERIOD_ARG, true, TextFactory.getText("StartLogCommand.period_description"));
   }

   /**
    * Returns the user-supplied duration when the option is present, and otherwise the default
    * sample period from system properties.
    */
   private Duration getSamplePeriod(final CommandLine cl) throws ParseException {
      final String supplied = cl.getOptionValue(SAMPLE_PERIOD_ARG);
      final Duration period;
      if (supplied != null) {
         period = Duration.parseUserSuppliedDuration(supplied);
      } else {
         period = SystemProperties.getInstance().getDefaultSamplePeriodDuration();
      }
      return period;

   }
   
   @Override
   protected void execute(CommandLine cl) throws ParseException {
      // The synthesized name is used only when no -n option is given.
      final String name = cl.getOptionValue('n', synthesizeLogfileName());
      final Duration sample_period = getSamplePeriod(cl);

      try {
         synchronized(_agent) {
            
            // force refresh in case collectors changed since last test
            _agent.refreshCounters();
            MonitorConfiguration config = _agent.getConfiguration();
            
            // Start a test with immediate data collection under manual controller id
            final boolean caching = _agent.prepareForTest(name, IServerMonitorAgent.MANUAL_TEST_ID, -1, sample_period);
            // When prepareForTest reports that the test is not caching, the manual test is stopped
            // again, so nothing is left prepared.
            if (!caching) {
               _agent.stopTest(Collections.singleton(IServerMonitorAgent.MANUAL_TEST_ID));
               System.out.println(TextFactory.getText("StartLogCommand.logging_error"));
               return;
            }
            // Start non-Coordinator test with no latency.
            _agent.startTestIn(config.getSampleId(), new Duration(0L, Duration.Unit.MILLISECONDS));
         }
      } catch(PerformanceMonitorException pme) {
         Debug.log.out(TextFactory.getText("StartLogCommand.monitor_error"), pme);
      }
   }

   private static String synthesizeLogfileName() {
      final String timestamp = new SimpleDateFormat("yyyy_MM_dd_HHmmss_zzz", Locale.getDefault()).format(new Date());
      
      String letters = "";
      for (int i = 0; i < 5; i ++) {
         // Each pass adds one hex digit from 0 to 15, giving a suffix such as 3fa0c. This
         // separates logs started within the same second.
         letters += Integer.toHexString((int)Math.floor(Math.random()*16d));
      }
      
      return timestamp + "_" + letters + "_agent_log";
   }
   
   private static final String SAMPLE_PERIOD_ARG = TextFactory.getText("StartLogCommand.sample_period");
}
