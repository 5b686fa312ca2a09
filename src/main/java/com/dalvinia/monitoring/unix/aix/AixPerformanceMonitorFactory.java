/*
 * Assembles the stat sources that feed a UnixPerformanceMonitor on AIX and passes them, with the
 * set of counters AIX cannot supply, to UnixPerformanceMonitor.createMonitor. The live monitor
 * reads perfstat structs through native readers and leaves out the per-cpu, disk collection and
 * disk total readers when their setup throws IOException. The test monitor reads the same kinds of
 * structs from fixed binary files in a folder and omits the disk and per-cpu readers. It is then
 * switched into test mode.
 */
package com.dalvinia.monitoring.unix.aix;

import com.aldelix.trainer.server.AIXSystem;
import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.LinuxRawCounter;
import com.dalvinia.monitoring.unix.LinuxStatSource;
import com.dalvinia.monitoring.unix.TimeStatSource;
import com.dalvinia.monitoring.unix.UnixPerformanceMonitor;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Creates performance monitors that obtain system counters from the perfstat structures on
 * an AIX system.
 */
public abstract class AixPerformanceMonitorFactory
{
	/**
	 * Builds a new EnumSet on each call, so each monitor receives its own modifiable set.
	 */
	private static EnumSet<LinuxRawCounter> getUnobtainableCounters()
	{
		return EnumSet.of(LinuxRawCounter.CpuStealTime,
				LinuxRawCounter.ProcessesRunning,
				LinuxRawCounter.MemCache,
				LinuxRawCounter.DiskWeightedMillisecondsInIo,
				LinuxRawCounter.TcpEstablishedConnections,
				LinuxRawCounter.TcpSegmentsRetransmitted);

	}

	/**
	 * Constructs a new {@link UnixPerformanceMonitor} object that obtains system data from an AIX API.
	 */
	public static UnixPerformanceMonitor createLiveMonitor(AIXSystem system)
	throws PerformanceMonitorException
	{
		List<LinuxStatSource> sources = new ArrayList<LinuxStatSource>();
		sources.add(new TimeStatSource());
		sources.add(new PerfCpuReader());
		// Each of the next three readers is optional: on IOException it is logged and left out,
		// and the monitor is built without its counters.
		try {
			sources.add(new PerfCpuCollectionReader());
		}
		catch(IOException ex) {
			Debug.log.out("AixPerformanceMonitorFactory - unable to initialize perf cpu collection", ex);
		}
		try {
			sources.add(new PerfDiskCollectionReader());
		}
		catch(IOException ex) {
			Debug.log.out("AixPerformanceMonitorFactory - unable to initialize perf disk collection", ex);
		}
		try {
			sources.add(new PerfDiskReader(system));
		}
		catch(IOException ex) {
			Debug.log.out("AixPerformanceMonitorFactory - unable to initialize perf disk total", ex);
		}
		sources.add(new PerfMemoryReader());
		sources.add(new PerfNetinterfaceReader());
		sources.add(new PerfTcpProtocolReader());
		sources.add(new PerfPartitionReader());

		return UnixPerformanceMonitor.createMonitor(ThreadUtils.getWpiUtilsGroup(), sources, true, getUnobtainableCounters(), Collections.emptySet());
	}

	public static UnixPerformanceMonitor createTestMonitor(LinuxStatSource timesource, File folder)
	throws PerformanceMonitorException
	{
		// No thread group is passed here, and the time source comes from the caller instead of a
		// new TimeStatSource.
		UnixPerformanceMonitor monitor = UnixPerformanceMonitor.createMonitor(null,
				Arrays.asList(timesource,
						new PerfCpuReader(new FileBackedStruct(new File(folder, "perfcpu.bin"))),
						new PerfMemoryReader(new FileBackedStruct(new File(folder, "perfmemory.bin"))),
						new PerfNetinterfaceReader(new FileBackedStruct(new File(folder, "perfnet.bin"))),
						new PerfTcpProtocolReader(new FileBackedStruct(new File(folder, "perfprotocol_tcp.bin"))),
						new PerfPartitionReader(new FileBackedStruct(new File(folder, "perfpartition.bin")))),
						false, getUnobtainableCounters(), Collections.emptySet());
		monitor.setTestMode(true);
		return monitor;
	}
}
