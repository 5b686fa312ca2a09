package com.dalvinia.monitoring.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Turns /proc samples into raw counter values through the shipped perf-lin configuration files,
 * as the Linux server monitor reads them.
 */
public class LinuxProcCountersTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final File CONFIG = new File("src/main/resources/config/perf-lin");

    /** Builds the source of a shipped configuration file, reading the given sample instead of /proc. */
    private LinuxProcFile source(String config, String sample) throws IOException
    {
        final Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(CONFIG, config))) {
            props.load(in);
        }
        final File file = tmp.newFile();
        Files.write(file.toPath(), sample.getBytes(StandardCharsets.US_ASCII));
        props.setProperty(LinuxStatChannelSource.FILENAME_KEY, file.getAbsolutePath());
        return new LinuxProcFile(new IoDecoderCache(null), props);
    }

    /** Activates the counters, reads the sample once and returns the buffer of values. */
    private static LongBuffer read(LinuxProcFile source, Set<LinuxRawCounter> counters) throws Exception
    {
        assertFalse(source.pruneMissingCounters());
        final Set<LinuxRawCounter> required = EnumSet.copyOf(counters);
        source.activateCounters(required);
        assertTrue("not provided: " + required, required.isEmpty());
        final LongBuffer values = LongBuffer.allocate(source.numberOfActiveCounters());
        source.storeCounterValues(values);
        return values;
    }

    private static long value(LinuxProcFile source, LongBuffer values, LinuxRawCounter counter)
    {
        return values.get(source.activeIndexOfCounter(counter));
    }

    @Test
    public void procStatGivesIdleTotalStealAndScheduler() throws Exception
    {
        final LinuxProcFile stat = source("stat.properties",
            "cpu  100 2 30 400 5 0 6 7 90 0\n"
          + "cpu0 50 1 15 200 2 0 3 3 45 0\n"
          + "intr 12345 0 0\n"
          + "ctxt 987654321\n"
          + "procs_running 3\n"
          + "procs_blocked 0\n");
        final LongBuffer values = read(stat, EnumSet.of(LinuxRawCounter.CpuIdleTime, LinuxRawCounter.CpuTotalTime,
            LinuxRawCounter.CpuStealTime, LinuxRawCounter.ContextSwitches, LinuxRawCounter.ProcessesRunning));
        assertEquals(400, value(stat, values, LinuxRawCounter.CpuIdleTime));
        // the first eight fields of the "cpu" line only: guest time is already counted in user time
        assertEquals(100 + 2 + 30 + 400 + 5 + 0 + 6 + 7, value(stat, values, LinuxRawCounter.CpuTotalTime));
        assertEquals(7, value(stat, values, LinuxRawCounter.CpuStealTime));
        assertEquals(987654321L, value(stat, values, LinuxRawCounter.ContextSwitches));
        assertEquals(3, value(stat, values, LinuxRawCounter.ProcessesRunning));

        // steal share alone: the total keeps its own slot when the idle time is not measured
        final LinuxProcFile steal = source("stat.properties", "cpu  100 2 30 400 5 0 6 7 90 0\nctxt 5\nprocs_running 1\n");
        final LongBuffer stealvalues = read(steal, EnumSet.of(LinuxRawCounter.CpuStealTime, LinuxRawCounter.CpuTotalTime));
        assertEquals(2, steal.numberOfActiveCounters());
        assertEquals(550, value(steal, stealvalues, LinuxRawCounter.CpuTotalTime));
        assertEquals(7, value(steal, stealvalues, LinuxRawCounter.CpuStealTime));
    }

    @Test
    public void olderKernelWithoutStealKeepsTheOtherCounters() throws Exception
    {
        final LinuxProcFile stat = source("stat.properties",
            "cpu  100 2 30 400 5 0 6\nctxt 10\nprocs_running 1\n");
        final LongBuffer values = read(stat, EnumSet.of(LinuxRawCounter.CpuIdleTime, LinuxRawCounter.CpuTotalTime));
        assertEquals(543, value(stat, values, LinuxRawCounter.CpuTotalTime));
        final Set<LinuxRawCounter> steal = EnumSet.of(LinuxRawCounter.CpuStealTime);
        stat.activateCounters(steal);
        assertEquals("steal time is not offered", EnumSet.of(LinuxRawCounter.CpuStealTime), steal);
    }

    @Test
    public void accumulatingPatternsSumEveryMatch() throws Exception
    {
        final LinuxProcFile net = source("netdev.properties",
            "Inter-|   Receive                                                |  Transmit\n"
          + " face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo colls carrier compressed\n"
          + "    lo:   5000      50    0    0    0     0          0         0     5000      50    0    0    0     0       0          0\n"
          + "  eth0: 1000000   800    2    0    0     0          0         0   200000     600    1    0    0     3       0          0\n"
          + "  eth1:   3000     20    0    0    0     0          0         0     4000      30    0    0    0     1       0          0\n");
        final LongBuffer values = read(net, EnumSet.of(LinuxRawCounter.NetworkInterfaceBytesReceived,
            LinuxRawCounter.NetworkInterfacePacketsTransmitted, LinuxRawCounter.NetworkPacketReceptionErrors,
            LinuxRawCounter.NetworkInterfaceTransmitCollisions));
        // the loopback interface is left out
        assertEquals(1003000, value(net, values, LinuxRawCounter.NetworkInterfaceBytesReceived));
        assertEquals(630, value(net, values, LinuxRawCounter.NetworkInterfacePacketsTransmitted));
        assertEquals(2, value(net, values, LinuxRawCounter.NetworkPacketReceptionErrors));
        assertEquals(4, value(net, values, LinuxRawCounter.NetworkInterfaceTransmitCollisions));

        final LinuxProcFile mem = source("meminfo.properties",
            "MemTotal:        8000000 kB\nMemFree:         1000000 kB\nMemAvailable:    5000000 kB\n"
          + "Buffers:          200000 kB\nCached:          3000000 kB\nSwapCached:            0 kB\n");
        final LongBuffer memvalues = read(mem, EnumSet.of(LinuxRawCounter.MemTotal, LinuxRawCounter.MemClaimable, LinuxRawCounter.MemCache));
        assertEquals(8000000, value(mem, memvalues, LinuxRawCounter.MemTotal));
        assertEquals(1000000 + 200000 + 3000000, value(mem, memvalues, LinuxRawCounter.MemClaimable));
        assertEquals(3000000, value(mem, memvalues, LinuxRawCounter.MemCache));
    }

    @Test
    public void diskAndTcpCountersComeFromWholeDisksAndTheTcpValuesLine() throws Exception
    {
        final LinuxProcFile disks = source("diskstats.properties",
            "   7       0 loop0 9 0 9 0 0 0 0 0 0 0 0\n"
          + " 254       0 vda 1000 5 2000 300 400 6 800 900 2 1500 1700 0 0 0 0\n"
          + " 254       1 vda1 990 5 1980 290 390 6 780 880 1 1400 1600\n"
          + " 259       0 nvme0n1 10 0 20 3 40 0 80 9 1 15 17\n");
        final LongBuffer diskvalues = read(disks, EnumSet.of(LinuxRawCounter.DiskReads, LinuxRawCounter.DiskWrites,
            LinuxRawCounter.DiskIoQueueLength, LinuxRawCounter.DiskMillisecondsInIo, LinuxRawCounter.DiskWeightedMillisecondsInIo));
        assertEquals(1010, value(disks, diskvalues, LinuxRawCounter.DiskReads));
        assertEquals(440, value(disks, diskvalues, LinuxRawCounter.DiskWrites));
        assertEquals(3, value(disks, diskvalues, LinuxRawCounter.DiskIoQueueLength));
        assertEquals(1515, value(disks, diskvalues, LinuxRawCounter.DiskMillisecondsInIo));
        assertEquals(1717, value(disks, diskvalues, LinuxRawCounter.DiskWeightedMillisecondsInIo));

        final LinuxProcFile snmp = source("snmp.properties",
            "Tcp: RtoAlgorithm RtoMin RtoMax MaxConn ActiveOpens PassiveOpens AttemptFails EstabResets CurrEstab InSegs OutSegs RetransSegs InErrs OutRsts InCsumErrors\n"
          + "Tcp: 1 200 120000 -1 37 15 4 0 9 4327 3257 6 0 25 0\n");
        final LongBuffer tcpvalues = read(snmp, EnumSet.of(LinuxRawCounter.TcpTotalEstablishedConnections,
            LinuxRawCounter.TcpEstablishedConnectionFailures, LinuxRawCounter.TcpEstablishedConnections, LinuxRawCounter.TcpSegmentsRetransmitted));
        assertEquals(15, value(snmp, tcpvalues, LinuxRawCounter.TcpTotalEstablishedConnections));
        assertEquals(4, value(snmp, tcpvalues, LinuxRawCounter.TcpEstablishedConnectionFailures));
        assertEquals(9, value(snmp, tcpvalues, LinuxRawCounter.TcpEstablishedConnections));
        assertEquals(6, value(snmp, tcpvalues, LinuxRawCounter.TcpSegmentsRetransmitted));
    }

    @Test
    public void liveProcFilesOfThisMachineAreRead() throws Exception
    {
        final Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(CONFIG, "stat.properties"))) {
            props.load(in);
        }
        final LinuxProcFile stat = new LinuxProcFile(new IoDecoderCache(null), props);
        final LongBuffer values = read(stat, EnumSet.of(LinuxRawCounter.CpuIdleTime, LinuxRawCounter.CpuTotalTime));
        assertTrue(value(stat, values, LinuxRawCounter.CpuTotalTime) >= value(stat, values, LinuxRawCounter.CpuIdleTime));
        assertTrue(value(stat, values, LinuxRawCounter.CpuTotalTime) > 0);
    }
}
