/*
 * Sets up a local Linux performance monitor when constructed and returns it from
 * getLocalPerformanceMonitor. The processor utilization counter is requested as a required
 * counter, and two optional counters are tried and skipped if missing. Also lists processes
 * through ps, and has a debug helper that copies each regular /etc file ending in -release into
 * the debug log.
 */
package com.aldelix.trainer.server;

import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.monitoring.unix.UnixPerformanceMonitor;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Linux implementation of iSystem.
 */
public class LinuxSystem extends PerformanceMonitoredSystem {
	private final UnixPerformanceMonitor _monitor;
	
	public LinuxSystem() {
		UnixPerformanceMonitor lpm = null;
		try {
			lpm = UnixPerformanceMonitor.createLocalLinuxMonitor();
			// The processor utilization counter is required: if it throws, the optional counters
			// below are skipped and the failure is logged, but a monitor that was already created
			// is still kept.
			lpm.getCounter(PredefinedCounterDescriptor.PROCESSOR_UTILIZATION);
			try { // Optional counter, may be missing
				lpm.getCounter(PredefinedCounterDescriptor.CPU_STEAL_TIME);
			} catch (PerformanceMonitorException pme)
			{}
			try { // Optional counter, may be missing
				lpm.getCounter(PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED);
			} catch (PerformanceMonitorException pme)
			{}
		} catch (PerformanceMonitorException pme) {
			Debug.log.out("Unable to complete Linux performance monitoring initialization", pme);
		}
		// Null only when createLocalLinuxMonitor itself threw; otherwise the monitor is kept even
		// if counter setup failed.
		_monitor = lpm;
	}
	
	public static void debugRelease() {
		final File etcdir = new File("/etc"); // Unix-ish, debug only
		// listFiles returns null when /etc cannot be listed, which the check below treats like
		// finding no files.
		final File files[] = etcdir.listFiles(new SuffixFilter("-release"));
		if (files == null || files.length == 0)
			Debug.log.out("Unable to locate Linux Release indicator file");
		else {
			for (File relfile : files)
				if (relfile.isFile())
					Debug.log.importTextFile(relfile);
		}
	}

    public boolean isLinux() { return true; }
    public String getTaskList() throws IOException { return executeAndRead("ps -x"); }
	public SystemPerformanceMonitor getLocalPerformanceMonitor() { return _monitor; }

}
