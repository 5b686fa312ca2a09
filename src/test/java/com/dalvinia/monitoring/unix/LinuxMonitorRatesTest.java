package com.dalvinia.monitoring.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalvinia.monitoring.PredefinedCounterDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Linux monitor turns two /proc samples into processor utilization and rates, as the
 * server-monitor agent reports them.
 */
public class LinuxMonitorRatesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A clock that moves only when the test moves it. */
    static class TestClock extends TimeStatSource
    {
        long _now = 5000000000L;

        @Override
        protected long readTime()
        {
            return _now;
        }
    }

    private static void write(File file, String text) throws IOException
    {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void utilizationAndRatesComeFromTheDifferenceOfTwoSamples() throws Exception
    {
        final File stat = tmp.newFile();
        write(stat, "cpu  100 0 100 800 0 0 0 0\nctxt 5000\nprocs_running 2\n");
        final Properties props = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/config/perf-lin/stat.properties")) {
            props.load(in);
        }
        props.setProperty(LinuxStatChannelSource.FILENAME_KEY, stat.getAbsolutePath());
        final TestClock clock = new TestClock();
        final UnixPerformanceMonitor monitor = UnixPerformanceMonitor.createMonitor(new ThreadGroup("test"),
            Arrays.asList(clock, new LinuxProcFile(new IoDecoderCache(null), props)), false,
            LinuxRawCounter.getAixSpecificCounters(), LinuxRawCounter.getLinuxOptionalCounters());
        try {
            monitor.setTestMode(true);
            monitor.setActiveCounters(Arrays.asList(PredefinedCounterDescriptor.CURRENT_TIME,
                PredefinedUnixCounterDescriptor.U_PROCESSOR_UTILIZATION,
                PredefinedUnixCounterDescriptor.U_CONTEXT_SWITCHES_PERSEC,
                PredefinedUnixCounterDescriptor.U_THREAD_QUEUE_LENGTH), false);

            monitor.performUpdate();
            // the first sample only seeds the differences
            assertNull(monitor.getLastValueFromCounter(PredefinedUnixCounterDescriptor.U_PROCESSOR_UTILIZATION));

            write(stat, "cpu  250 0 150 900 0 0 0 0\nctxt 6000\nprocs_running 4\n");
            clock._now += 2000000000L;
            monitor.performUpdate();
            // 200 busy of 300 ticks
            assertEquals(66.7, monitor.getLastValueFromCounter(PredefinedUnixCounterDescriptor.U_PROCESSOR_UTILIZATION).doubleValue(), 1.0);
            // 1000 switches in 2 seconds
            assertEquals(500, monitor.getLastValueFromCounter(PredefinedUnixCounterDescriptor.U_CONTEXT_SWITCHES_PERSEC).intValue());
            // a gauge is reported as read
            assertEquals(4, monitor.getLastValueFromCounter(PredefinedUnixCounterDescriptor.U_THREAD_QUEUE_LENGTH).intValue());
        } finally {
            monitor.close();
        }
    }
}
