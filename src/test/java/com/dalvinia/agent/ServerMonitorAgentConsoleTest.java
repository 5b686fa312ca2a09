package com.dalvinia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.aldelix.util.TextFactory;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;

/**
 * The server-monitor agent as its user runs it: console commands on stdin, counters sampled from
 * this machine's /proc, a manual log that the agent then offers over RMI.
 */
public class ServerMonitorAgentConsoleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void consoleListsCountersAndLogsAManualTestServedOverRmi() throws Exception
    {
        final Properties settings = new Properties();
        settings.setProperty("AgentRMIAddress", "127.0.0.1");
        settings.setProperty("AgentLogPath", "logs");
        final ProgramProcess agent = new ProgramProcess(ServerMonitorAgent.class, tmp.getRoot(), settings);
        try {
            agent.await(TextFactory.getText("CommandProcessor.splash", TextFactory.getText("console.ServerAgent.appname")));
            agent.type("counters");
            agent.type("start -n consoletest -p 2sec");
            agent.await("consoletest");
            agent.type("stop-log");
            final String shown = agent.await(TextFactory.getText("StopLogCommand.test_stopped"));
            assertTrue(shown, shown.contains(TextFactory.getText("CountersCommand.header") + "\n\t"));
            assertTrue(shown, shown.contains("\t" + PredefinedCounterDescriptor.PROCESSOR_UTILIZATION.getMetricDefinition().getName() + "\n"));

            final IServerMonitorAgent remote = ServerMonitorAgent.getMonitorAgent(new InetSocketAddress("127.0.0.1", agent.port));
            final Collection<LogFileDescription> served = remote.getAvailableLogs();
            assertEquals(1, served.size());
            final LogFileDescription log = served.iterator().next();
            assertEquals("consoletest", log.getTestName());
            assertEquals(IServerMonitorAgent.MANUAL_TEST_ID, log.getTestId());
            // live counters keep answering after the logged test, read after read (one per 10 s)
            final int live = remote.getConfiguration().getSampleId();
            assertTrue(remote.waitForNextLiveSample(live) != null && remote.waitForNextLiveSample(live) != null);

            agent.type("quit");
            assertTrue(agent.process.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, agent.process.exitValue());
        }
        finally {
            agent.process.destroy();
        }
    }
}
