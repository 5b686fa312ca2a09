package com.aldelix.trainer.server;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.util.Debug;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;
import com.dalvinia.monitoring.windows.WindowsMonitor;
import com.dalvinia.monitoring.windows.WindowsMonitorPool;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.windows.process.StartupInfo;
import com.dalvinia.windows.ras.RasSupport;
import com.dalvinia.windows.security.WindowsCertificateStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Collection of native methods which become available if the OS is Windows
 */
public class WindowsSystem extends PerformanceMonitoredSystem {
	private final WindowsMonitor _local_monitor;

	WindowsSystem() {
		loadNativeLibraries();
        WindowsServices.systemLibrariesLoaded(this);
		WindowsMonitor wm = null;
		try {
			WindowsMonitorPool pool = new WindowsMonitorPool(ThreadUtils.getWpiUtilsGroup());
			wm = pool.getLocalMonitor();
		} catch (Exception e) {
			Debug.log.out("Error initializing local monitor: ",e);
		}
		this._local_monitor = wm;
	}
	protected void loadNativeLibraries() throws UnsatisfiedLinkError {
		System.loadLibrary("Win32API");
	}
	protected WindowsNetworkingSupport createAdvancedNetworkingSupport() {
		return new WindowsNetworkingSupport();
	}
	private WindowsNetworkingSupport _advanced_networking_support;
	public synchronized WindowsNetworkingSupport getAdvancedNetworkingSupport() {
		if (_advanced_networking_support==null) {
			_advanced_networking_support = createAdvancedNetworkingSupport();
		}
		return _advanced_networking_support;
	}

	public boolean is64bit() {
		String arch = System.getenv( "PROCESSOR_ARCHITECTURE" );
		String wow64Arch = System.getenv( "PROCESSOR_ARCHITEW6432" );
		return (arch.endsWith( "64") || (wow64Arch != null && wow64Arch.endsWith("64")  )) ;
	}

	@Override
	public final boolean isWindows() {
		return true;
	}
	@Override
	public WindowsMonitor getLocalPerformanceMonitor() {
		return this._local_monitor;
	}
	@Override
	public String getTcpExecutableFileNameSuffix() {
		return ".exe";
	}
	public native WindowsProcess getCurrentProcess();
	public native WindowsProcess getProcessById(int pid,int access) throws IOException;
	public native String getCommandLine() throws IOException;
	public native String[] parseCommandLineArguments(String commandline) throws IOException;
	public String[] getCommandLineArguments() throws IOException {
		return parseCommandLineArguments(getCommandLine());
	}
	public native int getProcessorCount();

	public native String expandEnvironmentString(String str) throws IOException;

	protected CounterDescriptor getDefaultProcessorUtilizationCounter() {
		return PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_PDH;
	}
	@Override
	public SystemCertificateStore getRootCertificateStore(boolean user) throws IOException {
		return WindowsCertificateStore.getRootStore(user);
	}

	void init() {
		if (this._local_monitor!=null) {
			try {
				this._local_monitor.getCounter(getDefaultProcessorUtilizationCounter());
		        this._local_monitor.getCounter(PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED);
			} catch (PerformanceMonitorException pme) {
				Debug.log.out("Error initializing counters for local performance monitor",pme);
			}
		}
	}

	/**
	 * Creates a WindowsSystem object for the OS version 'osversion'. The registered system classes whose version is
	 * not newer than 'osversion' are tried from the newest to the oldest; the first one that can be instantiated is
	 * returned. If none succeeds, a plain WindowsSystem is created.
	 * @param osversion version of windows as a String, e.g. "6.0" or "5.1"
	 * @return the system object for the given version
	 */
	static WindowsSystem createWindowsSystem(String osversion) {
		SortedMap<Version,Class<? extends WindowsSystem>> map =getVersionTable().tailMap(new Version(osversion));

		for(Class<? extends WindowsSystem> sys: map.values()) {
			try {
				return sys.newInstance();
			} catch (Exception ex) {
				Debug.log.out("WindowsSystem: Unable to initialize system class " + sys, ex);
			} catch (UnsatisfiedLinkError ule){
				Debug.log.out("WindowsSystem: Unable to link library (check service pack)",ule);
			}
		}

		return new WindowsSystem();
	}

	private static SortedMap<Version,Class<? extends WindowsSystem>> getVersionTable() {
		TreeMap<Version,Class<? extends WindowsSystem>> map=new TreeMap<Version,Class<? extends WindowsSystem>>(Collections.reverseOrder());
		map.put(new Version(6),VistaSystem.class);
		map.put(new Version(5,1),XPSystem.class);
		return map;
	}

	@Override
	public String getTaskList() throws IOException {
		return executeAndRead("tasklist");
	}
	@Override
	public int getDiskUtilization() throws Exception {
		return lookupLastValue(PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED);
	}
	private static native WindowsProcess CreateProcessWithLogon(String username, String domain, char[] password, int logonFlags, String applicationName, String commandLine, int creationFlags, String environment, String currentDirectory, StartupInfo startupInfo) throws IOException;	public static final int LOGON_WITH_PROFILE=0x00000001;
	public static final int LOGON_NETCREDENTIALS_ONLY=0x00000002;

	public WindowsProcess createProcessWithLogon(String username, String domain, CharSequence password, int logonflags, File executable, List<String> args, int dwCreationFlags, Map<String,String> environment, File currentdirectory, StartupInfo startupinfo) throws IOException {
		String appname = executable.getAbsolutePath();
		char[] szpasswd = getSZChars(password);
		try {
			return CreateProcessWithLogon(username, domain, szpasswd, logonflags, appname, args!=null?toCommandLine(appname,args):null, dwCreationFlags, toEnvironmentBlock(environment), currentdirectory!=null?currentdirectory.getAbsolutePath():null, startupinfo);
		} finally {
			Arrays.fill(szpasswd, (char)0);
		}
	}	private static native WindowsProcess CreateProcess(String applicationName, String commandLine, boolean inheritHandles, int creationFlags, String environment, String currentDirectory, StartupInfo startupIinfo) throws IOException;
	public WindowsProcess createProcess(File executable, List<String> args, boolean inheritHandles, int dwCreationFlags, Map<String,String> environment, File currentdirectory, StartupInfo startupinfo) throws IOException {
		String appname = executable.getAbsolutePath();
		return CreateProcess(appname, args!=null?toCommandLine(appname,args):null, inheritHandles, dwCreationFlags, toEnvironmentBlock(environment), currentdirectory!=null?currentdirectory.getAbsolutePath():null, startupinfo);
	}

	protected static char[] getSZChars(CharSequence cs) {
		int len=cs.length();
		char[] chars=new char[len+1];
		if (cs instanceof String) {
			((String)cs).getChars(0,len, chars, 0);
		} else if (cs instanceof StringBuilder) {
			((StringBuilder)cs).getChars(0,len, chars, 0);
		} else if (cs instanceof StringBuffer) {
			((StringBuffer)cs).getChars(0,len, chars, 0);
		} else {
			for(int i=len-1;i>=0;i--) {
				chars[i]=cs.charAt(i);
			}
		}
		chars[len]='\u0000';
		return chars;
	}

	private static String toCommandLine(String exectuable, List<String> args) {
		StringBuilder b=new StringBuilder(256);
		appendArg(b,exectuable);
		for(String a:args) {
			b.append(' ');
			appendArg(b, a);
		}
		return b.toString();
	}

	private static void appendArg(StringBuilder buf, String arg) {
		if (arg.indexOf('"')>=0) throw new IllegalArgumentException("quote present in argument: " + arg);
		if (arg.indexOf(' ')>=0) {
			buf.append('"');
			buf.append(arg);
			buf.append('"');
		} else {
			buf.append(arg);
		}
	}

	private static String toEnvironmentBlock(Map<String, String> env) {
		if (env==null) return null;
		if (env.isEmpty()) return "\u0000";
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String,String> me : env.entrySet()) {
			String name = me.getKey();
			if (name.indexOf('=')>=0) throw new IllegalArgumentException("Illegal name for environment variable: " + name);
			buf.append(name);
			buf.append('=');
			buf.append(me.getValue());
			buf.append('\u0000');
		}
		return buf.toString();
	}
	@Override
	public ShutdownRequest createShutdownRequest() {
		return new ShutdownRequest(new String[] {"shutdown.exe"},"/s","/r");
	}
	private RasSupport _ras_support;
	public synchronized RasSupport getRasSupport() {
		if (this._ras_support==null) {
			this._ras_support=new RasSupport(this);
		}
		return this._ras_support;
	}
	@Override
	public RemoteNetworkConfigurationLookup getNetworkConfigLookup() {
		return this.getRasSupport().getNetworkLookup();
	}
}
