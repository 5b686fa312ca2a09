package com.aldelix.trainer.server;

import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.monitoring.unix.UnixPerformanceMonitor;

import java.io.File;
import java.io.Serializable;

/**
 *	Class LinuxSystem provides linux platform-specific attributes
 */
public class
LinuxSystem
	extends PerformanceMonitoredSystem
	implements Serializable
{
	public LinuxSystem()
	{
		UnixPerformanceMonitor monitor = null;
		try
		{
			monitor = UnixPerformanceMonitor.createLocalLinuxMonitor();
			// If this lookup throws, the monitor created above is still kept; _monitor is null
			// only when creation itself fails.
			monitor.getCounter(PredefinedCounterDescriptor.PROCESSOR_UTILIZATION);
			try
			{
				// Steal time is optional. Its absence is not logged and does not affect the
				// processor counter.
				monitor.getCounter(PredefinedCounterDescriptor.CPU_STEAL_TIME);
			}
			catch(final PerformanceMonitorException e)
			{
				// ignored: the steal time counter is optional
			}
		}
		catch(final PerformanceMonitorException e)
		{
			Debug.log.out("Unable to complete Linux performance monitoring initialization",
					e);
		}
		_monitor = monitor;
	}

	/**
	 * This method provides a facility for getting particular Linux release
	 * information to the debug log if necessary to solve customer-reported
	 * Linux-specific problems.
	 */
	public static void
	debugRelease()
	{
		final File etc = new File("/etc");
		// File.listFiles returns null when /etc is not a readable directory, which is why null is
		// checked as well as empty.
		final File[] release_files = etc.listFiles(new SuffixFilter("-release"));
		if(release_files==null || release_files.length==0)
		{
			Debug.log.out("Unable to locate Linux Release indicator file");
		}
		else
		{
			for(final File f : release_files)
			{
				// Skips entries with the suffix that are not regular files, such as directories.
				if(f.isFile())
				{
					Debug.log.importTextFile(f);
				}
			}
		}
	}

	public boolean
	isLinux()
	{
		return true;
	}

	public SystemPerformanceMonitor
	getLocalPerformanceMonitor()
	{
		return _monitor;
	}


	private final UnixPerformanceMonitor _monitor;
}
