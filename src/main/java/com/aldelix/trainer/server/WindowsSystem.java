package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;
import com.dalvinia.monitoring.windows.WindowsMonitor;
import com.dalvinia.monitoring.windows.WindowsMonitorPool;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.windows.process.StartupInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class WindowsSystem extends PerformanceMonitoredSystem {

    private final WindowsMonitor    _local_monitor;
    private WindowsNetworkingSupport _advanced_networking_support;

    /**
     * If the monitor pool cannot be created, the error is only logged and the local monitor stays
     * null, so init() and getLocalPerformanceMonitor() must allow for null. The native library is
     * loaded first so the native methods below are bound.
     */
    WindowsSystem () {
        loadNativeLibraries();
        WindowsMonitor wm = null;
        try {
            WindowsMonitorPool pool = new WindowsMonitorPool(ThreadUtils.getWpiUtilsGroup());
            wm = pool.getLocalMonitor(); //FIXME must retain?
        } catch (Exception e) {
            Debug.log.out("Error initializing local monitor: ", e);
        }
        _local_monitor = wm;
    }

    /**
     * An UnsatisfiedLinkError from here leaves the constructor, unlike monitor setup errors, which
     * are caught.
     */
    protected void loadNativeLibraries() throws UnsatisfiedLinkError {
        System.loadLibrary("Win32API");
    }

    /**
     * Create an instance of WindowsNetworkingSupport.  Subclasses may override
     * this method to provide their own implementation.
     */
    protected WindowsNetworkingSupport createAdvancedNetworkingSupport () {
        return new WindowsNetworkingSupport();
    }

    public synchronized WindowsNetworkingSupport getAdvancedNetworkingSupport () {
        if (_advanced_networking_support == null) {
            _advanced_networking_support  = createAdvancedNetworkingSupport();
        }
        return _advanced_networking_support;
    }

    /**
     * A 32-bit JVM on 64-bit Windows runs under WOW64, where PROCESSOR_ARCHITECTURE reports the
     * 32-bit value and PROCESSOR_ARCHITEW6432 holds the native one, so either ending in "64"
     * counts.
     */
    public boolean is64bit() {
        String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
        if (!arch.endsWith("64") && (wow64Arch == null || !wow64Arch.endsWith("64"))) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean isWindows() {
        return true;
    }

    @Override
    public WindowsMonitor getLocalPerformanceMonitor () {
        return _local_monitor;
    }

    @Override
    public String getTcpExecutableFileNameSuffix() {
        return ".exe";
    }

    public native WindowsProcess getCurrentProcess () ;
    public native WindowsProcess getProcessById (int pid, int access) throws IOException;
    public native String getCommandLine () throws IOException;
    public native String[] parseCommandLineArguments (String command_line) throws IOException ;
    public String[] getCommandLineArguments () throws IOException {
        return parseCommandLineArguments(getCommandLine());
    }
    public native int getProcessorCount ();
    public native String expandEnvironmentString (String src) throws IOException;

    protected CounterDescriptor getDefaultProcessorUtilizationCounter() {
        return PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_PDH;
    }

    /**
     * Requesting each counter once makes the monitor start collecting it, so later reads such as
     * getDiskUtilization have samples. Failures are logged, not thrown.
     */
    void init () {
        if (_local_monitor != null) {
            try {
            _local_monitor.getCounter(getDefaultProcessorUtilizationCounter()); //force init
            _local_monitor.getCounter(PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED); //force init
            } catch (PerformanceMonitorException pme) {
                Debug.log.out("Error initializing counters for local performance monitor", pme);
            }
        }
    }

    /**
     * The version is not used; every Windows version gets this same class.
     */
    static WindowsSystem createWindowsSystem (String version) {
        return new WindowsSystem();
    }

    @Override
    public String getTaskList () throws IOException {
        return executeAndRead("tasklist");
    }

    @Override
    public int getDiskUtilization() throws Exception {
        return lookupLastValue(PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED);
    }

    private static native WindowsProcess CreateProcess(String lpApplicationName, String lpCommandLine, boolean bInheritHandles, int dwCreationFlags, String environment, String lpCurrentDirectory, StartupInfo lpStartupInfo) throws IOException;

    /**
     * A null args passes a null command line to CreateProcess, which then uses the application
     * name alone. A null directory passes null, so the child starts in the caller's current
     * directory.
     */
    public WindowsProcess createProcess (File executable, List<String> args, boolean inherit_handles, int dwCreationFlags, Map<String, String> environment, File currentdirectory, StartupInfo startupinfo) throws IOException {

        final String appname = executable.getAbsolutePath();

        return CreateProcess(appname, args != null ? toCommandLine(appname, args) : null, inherit_handles, dwCreationFlags, toEnvironmentBlock(environment), (currentdirectory != null) ? currentdirectory.getAbsolutePath() : null, startupinfo);
    }

    /**
     * The absolute executable path becomes the first token. For example, "C:\Program Files\a.exe"
     * with ["-x", "b c"] gives "C:\Program Files\a.exe" -x "b c", with both space-containing
     * tokens quoted.
     */
    private static String toCommandLine (String exectuable, List<String> args) {

        final StringBuilder sb = new StringBuilder(256);
        appendArg(sb, exectuable);
        for (String arg : args) {
            sb.append(' ');
            appendArg(sb, arg);
        }
        return sb.toString();
    }

    /**
     * Double quotes are rejected because nothing is escaped here. Only a space triggers quoting,
     * so tabs and empty strings are written unquoted.
     */
    private static void appendArg (StringBuilder buf, String arg) {
        if (arg.indexOf('\"') >= 0) {
            throw new IllegalArgumentException(new StringBuilder("quote present in argument: ").append(arg).toString());
        }
        if (arg.indexOf(' ') >= 0) {
            buf.append('"');
            buf.append(arg);
            buf.append('"');
        } else {
            buf.append(arg);
        }
    }

    /**
     * Converts the map of name-value pairs into the sequence of string encoding as
     * expected by CreateProcess.
     */
    private static String toEnvironmentBlock (Map<String, String> env) {
        // Null means the child inherits this process's environment.
        if (env == null) {
            return null;
        }

        if (env.isEmpty()) {
            // An empty map still yields a non-null block, so the child starts with no variables
            // instead of inheriting them.
            return "\0";
        }

        // Each entry becomes NAME=value followed by \0, in the map's iteration order; for example,
        // {A=1, B=2} gives "A=1\0B=2\0". Names containing '=' are rejected because '=' separates
        // name from value.
        final StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, String> me : env.entrySet()) {
            String name = me.getKey();
            if (name.indexOf('=') >= 0) {
                throw new IllegalArgumentException(new StringBuilder("Illegal name for environment variable: ").append(name).toString());
            }
            buf.append(name);
            buf.append('=');
            buf.append(me.getValue());
            buf.append('\0');
        }
        return buf.toString();
    }

    @Override
    public ShutdownRequest createShutdownRequest() {
        return new ShutdownRequest (new String[] {"shutdown.exe"}, "/s", "/r");
    }

    /**
     * @return the characters of cs followed by a terminating \0, as the native calls expect.
     */
    protected static char[] getSZChars(CharSequence cs) {
        int len = cs.length();
        char[] chars = new char[len + 1];
        for (int i = 0; i < len; i++) {
            chars[i] = cs.charAt(i);
        }
        chars[len] = '\u0000';
        return chars;
    }
}
