package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.monitoring.unix.UnixPerformanceMonitor;
import com.dalvinia.monitoring.unix.aix.AixPerformanceMonitorFactory;

import java.io.IOException;

public class AIXSystem extends PerformanceMonitoredSystem {
	/**
	 * Name of a library that provides necessary base-level system
	 * performance monitoring facilities.
	 */
	private static final String LIBRARY_NAME = "aixutils";
	private final UnixPerformanceMonitor _monitor;

	/**
	 * The native library must load before checkDiskMetrics, which calls native methods. A load
	 * failure is an Error and is not caught here. If monitor creation throws, _monitor stays null.
	 */
	AIXSystem()
	{
		System.loadLibrary(LIBRARY_NAME);
		UnixPerformanceMonitor monitor = null;
		try
		{
			checkDiskMetrics();
			monitor = AixPerformanceMonitorFactory.createLiveMonitor(this);
		}
		catch(final PerformanceMonitorException e)
		{
			Debug.log.out("Unable to init pseudo monitor", e);
		}
		_monitor = monitor;
	}

	/**
	 * On AIX, the system disk (hdisk) metrics are only collected/reported if
	 * the operating system is running in the special <i>pre-5.2.0</i>
	 * compatibility mode.  Information about the compatibility state can be
	 * attained via a call to {@link #getSystemConfig(int)} with the appropriate
	 * config ID argument (see {@link getSystemParameter(int)}) and a return
	 * value of 0 indicates that the system is running in pre-5.2.0 mode.
	 * If this method detects that the disk metrics will not be collected or
	 * updated by AIX, it will alter the AIX configuration parameter so that
	 * they will be collected and returned in future interaction with the
	 * underlying AIX system performance monitoring infrastructure.
	 */
	private void
	checkDiskMetrics()
	{
		try
		{
			// Any nonzero value counts as enabled. In that case the setting is left alone and no
			// shutdown hook is registered, so a setting the system already had is never turned off
			// at exit.
			if(0 != getSystemParameter(SYSP_V_IOSTRUN))
			{
				Debug.log.out("AIXSystem: disk statistic collection already enabled");
				return;
			}

			// Enable first, then register the restore hook. If this set throws, no hook exists and
			// nothing is undone at exit.
			setSystemParameter(SYSP_V_IOSTRUN, 1);
			final Runtime runtime = Runtime.getRuntime();
			// Undoes the change when the JVM shuts down normally. The hook does not run if the JVM
			// is halted or killed without shutdown.
			runtime.addShutdownHook(new Thread(
					new Runnable()
					{
						public void
						run()
						{
							try
							{
								// Zero is restored because this branch only runs when the value
								// read above was zero.
								setSystemParameter(SYSP_V_IOSTRUN, 0);
							}
							catch(final IOException e)
							{
								Debug.log.out("AIXSystem$ShutdownHook: unable to restore system disk statistics collection",
										e);
							}
						}
					}));
			Debug.log.out("AIXSystem: disk statistic collection was disabled - it has been temporarily enabled");
		}
		catch(final IOException e)
		{
			// A failure to read or change the parameter is only logged; the constructor still goes
			// on to create the monitor.
			Debug.log.out("AIXSystem: unable to update system disk statistics collection",
					e);
		}
	}

	/**
	 * Get the value of a system parameter.
	 * @param parameter	An enumerated constant that represents the system parameter to be
	 * 					queried/returned.
	 * @return			The current value of the indicated system parameter.
	 * @exception	IOException	Thrown if the specified parameter was invalid and could not be
	 * 							obtained.
	 */
	public native long
	getSystemParameter(int parameter) throws IOException;

	/**
	 * Native setter for a parameter id such as SYSP_V_IOSTRUN. Callers here treat IOException as
	 * "value not changed".
	 */
	public native void
	setSystemParameter(int parameter, long value) throws IOException;

	/**
	 * Native query by config id. Throws IOException when the value cannot be read.
	 */
	public native long
	getSystemConfig(int parameter) throws IOException;

	/*
	 * #################################################################
	 * MODIFIABLE SYSTEM AND KERNEL PARAMETERS
	 * Definitions for parameters used as args of sysconf routines.
	 * #################################################################
	 */
	/* PARAM BASE */

	/**
	 * AIX Virtual Memory Interface "io buffer" high water mark.
	 */
	static final int SYSP_V_BUFHW=0x000;
	/**
	 * AIX Virtual Memory Interface "mb buffer" high water mark.
	 */
	static final int SYSP_V_MBUFHW=0x001;
	/**
	 * AIX Virtual Memory Interface maximum pageout param
	 */
	static final int SYSP_V_MAXUP=0x002;
	/**
	 * AIX Virtual Memory Interface enable IO stat gathering param.
	 */
	static final int SYSP_V_IOSTRUN=0x003;
	/**
	 * AIX Virtual Memory Interface allocated LEASTPRIV
	 * Least Privileged bitmask
	 */
	static final int SYSP_V_LEASTPRIV=0x004;
	/**
	 * AIX Virtual Memory Interface AUTOST parameter
	 * Auto Start control bits.
	 */
	static final int SYSP_V_AUTOST=0x005;
	/**
	 * AIX Virtual Memory Interface max_poutpages parameter
	 * LVM Max Pageout I/O request (trigger) parameter.
	 */
	static final int SYSP_V_MAXPOUT=0x006;
	/**
	 * AIX Virtual Memory Interface min_poutpages parameter
	 * LVM Min Pageout I/O request (trigger) parameter.
	 */
	static final int SYSP_V_MINPOUT=0x007;
	/**
	 * AIX Virtual Memory Interface max_poutpages parameter
	 * LVM Mem Scrubbing control parameter.
	 */
	static final int SYSP_V_MEMSCRUB=0x008;
	/**
	 * AIX Virtual Memory Interface full_core parameter
	 * Full Core dump output control parameter.
	 */
	static final int SYSP_V_FULLCORE=0x009;
	/**
	 * AIX Virtual Memory Interface Init Level parameter
	 * Current Init Level control parameter.
	 */
	static final int SYSP_V_INITLVL=0x00a;
	/**
	 * AIX Virtual Memory Interface pre430core parameter
	 * Covert Core dump output to pre-430 control parameter.
	 */
	static final int SYSP_V_PRE430CORE=0x00b;
	/**
	 * Alias to above, compatibility value.
	 */
	static final int SYSP_V_COREFORMAT=0x00b;
	/**
	 * AIX Virtual Memory Interface XMGC parameter
	 * Special Info for the vmman daemon is set to value in XMGC Track Fault thresholds.
	 */
	static final int SYSP_V_XMGC=0x00c;
	/**
	 * MBIT parameter to control builtin CPU Guard feature for LVM
	 */
	static final int SYSP_V_CPUGUARD=0x00d;
	/**
	 * NCARGS paramenter to control how much NCARGS memory is
	 *  allocated in the kernel (for command path arg lists)
	 */
	static final int SYSP_V_NCARGS=0x00e;
	/**
	 * Inverse of local system V consistency bit for pre-520 tuning
	 */
	static final int SYSP_V_PRE520TUNE=0x00f;
	/**
	 * Sysconf index for Hard Stack limits use :
	 */
	static final int SYSP_V_HARDSTACK=0x010;

	/**
	 * the number of unique segids to use (segdebug)
	 */
	static final int SYSP_V_XMDBG_SEGS=0x011;

	/**
	 * Max nbr of bytes kernel allocates to hold the login name of a process.
	 */
	static final int SYSP_V_MAX_LOGNAME=0x012;

	/**
	 * Specifies the number of framesets,
	 * 0 = lx67 = 1 (not configurable)
	 * 1 = lx74 = 2(default)
	 * 2 = lx77 = 8
	 */
	static final int SYSP_V_NUM_XMFRECS=0x013;

	/**
	 * SED config: by default sed is config'ed into kernel on ppc
	 * and compatible systems.
	 * 0 means sed is not config'ed into kernel, 1 means config'ed.
	 */
	static final int SYSP_V_SED_CONFIG=0x014;

	/**
	 * ACL config: by default ACL are config'ed into kernel.
	 * 0 means ACL are not config'ed into kernel, 1 means config'ed.
	 */
	static final int SYSP_V_ACL_CONFIG=0x015;

	/**
	 * Enhanced RBAC: control enabling of enhanced-rbac features: none,
	 * rbac, and trusted, subject to security level.
	 * 0 <= no level guarantees. no enhaced rbac ever.
	 * 1 <= B1 level guaranteed, and trusted mode and CAPP checks obeyed.
	 * 2 <= available, but only if not CAPP compliant.
	 */
	static final int SYSP_V_ENHANCED_RBAC=0x016;

	/**
	 * Turbo_accounting mode: by default it is 0, which means off.
	 * Turbo_accounting mode being turned on increases the throughput of
	 * process accounting by a significant amount.
	 * Some accounting structure members specific to SMP configurations
	 * are not updated when this mode is on.
	 */
	static final int SYSP_V_TURBO_ACCT=0x017;

	/**
	 * Max system parameter.
	 */
	static final int SYSP_MAX_RW=0x017;

	/* Lock parameter.
	 */
	/**
	 * AIX Virtual Memory Interface lock activity parameter.
	 */
	static final int SYSP_V_LOCK=0x400;
	/**
	 * AIX Virtual Memory Interface explicit lock parameter.
	 */
	static final int SYSP_VE_LOCK=0x401;

	/**
	 * AIX Virtual Memory Interface open file structures parameter.
	 */
	static final int SYSP_V_FILE=0x402;
	/**
	 * AIX Virtual Memory Interface explicit open file structures parameter.
	 */
	static final int SYSP_VE_FILE=0x403;

	/**
	 * AIX Virtual Memory Interface process table  parameter.
	 */
	static final int SYSP_V_PROC=0x404;
	/**
	 * AIX Virtual Memory Interface explicit process table activity parameter.
	 */
	static final int SYSP_VE_PROC=0x405;

	/**
	 * AIX Virtual Memory Interface character list parameter.
	 */
	static final int SYSP_V_CLIST=0x406;

	/**
	 * AIX Virtual Memory Interface thread table  parameter.
	 */
	static final int SYSP_V_THREAD=0x407;
	/**
	 * AIX Virtual Memory Interface explicit thread table activity parameter.
	 */
	static final int SYSP_VE_THREAD=0x408;

	/**
	 * AIX Virtual Memory Interface process table size parameter.
	 */
	static final int SYSP_VB_PROC=0x409;
	/**
	 * AIX Virtual Memory Interface thread table size parameter.
	 */
	static final int SYSP_VB_THREAD=0x40a;

	/**
	 * AIX Virtual Memory Interface Number of cpus being used by OS. May
	 * be different from active, configured, online
	 * Valid only for pre-SplitCOD kernel (pre SP3)
	 * Deprecated in favor of SYSP_V_NUM_ONLINE_CPUS
	 */
	static final int SYSP_V_NCPUS=0x40b;
	/**
	 * AIX Virtual Memory Interface Number of cpu descriptors configured.
	 * Valid only for pre-SplitCOD kernel (pre SP3)
	 * Deprecated in favor of SYSP_V_NUM_CFG_CPUS
	 */
	static final int SYSP_V_NCPUS_CFG=0x40c;

	/**
	 * AIX Virtual Memory Interface - value of an entry in V_TUNE
	 */
	public static final int _SC_ARG_MAX=0x000;
	/**
	 * AIX Virtual Memory Interface - value of an entry in V_TUNE
	 */
	public static final int _SC_CHILD_MAX=0x001;
	/**
	 * AIX Virtual Memory Interface - value of an entry in V_TUNE
	 */
	public static final int _SC_CLK_TCK=0x002;
	/**
	 * AIX Virtual Memory Interface - value of an entry in V_TUNE
	 */
	public static final int _SC_NGROUPS_MAX=0x003;
	/**
	 * AIX Virtual Memory Interface - value of an entry in V_TUNE
	 */
	public static final int _SC_OPEN_MAX=0x004;
	/**
	 * AIX Virtual Memory Interface - value of an entry in V_TUNE
	 */
	public static final int _SC_STREAM_MAX=0x005;
	/**
	 * AIX Virtual Memory Interface - value of an entry in V_TUNE
	 */
	public static final int _SC_TZNAME_MAX=0x006;
	/**
	 * AIX Virtual Memory Interface - POSIX 1 feature
	 */
	public static final int _SC_JOB_CONTROL=0x007;
	/**
	 * AIX Virtual Memory Interface - POSIX 1 feature
	 */
	public static final int _SC_SAVED_IDS=0x008;
	/**
	 * AIX Virtual Memory Interface - POSIX 1 feature
	 */
	public static final int _SC_VERSION=0x009;

	/**
	 * Null when the live monitor could not be created in the constructor.
	 */
	@Override
	public SystemPerformanceMonitor<?>
	getLocalPerformanceMonitor()
	{
		return _monitor;
	}

	/**
	 * The process list as the other Unix systems read it.
	 */
	@Override
	public String getTaskList() throws IOException
	{
		return executeAndRead("ps -x");
	}
}
