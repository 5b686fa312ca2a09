/*
 * Picks and builds the Windows-specific system object for a given OS version, loading its native
 * library and opening a local performance monitor. createWindowsSystem walks a version table from
 * newest to oldest and returns the first subclass that constructs without error, or a plain
 * WindowsSystem if none does. init() should follow construction; it asks the monitor for the
 * processor utilization counter that the subclass selects.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;
import com.dalvinia.monitoring.windows.WindowsMonitor;
import com.dalvinia.monitoring.windows.WindowsMonitorPool;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class WindowsSystem extends PerformanceMonitoredSystem implements Serializable {
    WindowsSystem() {
        // Called from the constructor, so a subclass override runs in place of loading Win32API.
        loadNativeLibraries();
        WindowsServices.systemLibrariesLoaded(this);

        WindowsMonitor local_monitor = null;
        try {
            local_monitor = new WindowsMonitorPool(ThreadUtils.getWpiUtilsGroup()).getLocalMonitor();
        } catch (Exception e) {
            Debug.log.out("Error initializing local monitor: ", e);
        }
        // The local keeps the final field to one assignment; if the pool fails, the field is null,
        // and init() checks for that.
        _local_monitor = local_monitor;
    }

    protected void loadNativeLibraries() throws UnsatisfiedLinkError {
        System.loadLibrary("Win32API");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isWindows() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WindowsMonitor getLocalPerformanceMonitor() {
        return _local_monitor;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getTcpExecutableFileNameSuffix() {
        return ".exe";
    }

    public native WindowsProcess getCurrentProcess();

    public native WindowsProcess getProcessById(int process_id, int desired_access) throws IOException;

    /**
     * get command line
     */
    public native String getCommandLine() throws IOException;

    public native int getProcessorCount();

    public native String expandEnvironmentString(String string) throws IOException;

    protected CounterDescriptor getDefaultProcessorUtilizationCounter() {
        return PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_PDH;
    }

    void init() {
        if (_local_monitor != null) {
            try {
                _local_monitor.getCounter(getDefaultProcessorUtilizationCounter());
            } catch (PerformanceMonitorException pme) {
                Debug.log.out("Error initializing counters for local performance monitor", pme);
            }
        }
    }

    /**
     * @param os_version
     *
     * @return
     */
    static WindowsSystem createWindowsSystem(String os_version) {
        SortedMap<Version, Class<? extends WindowsSystem>> version_map = getVersionTable();
        // The map is reverse-ordered, so tailMap keeps versions at or below os_version, newest
        // first. An OS between 5.1 and 6 yields only XPSystem, one at 6 or above tries VistaSystem
        // then XPSystem, and one below 5.1 yields nothing.
        SortedMap<Version, Class<? extends WindowsSystem>> valid_versions = version_map.tailMap(new Version(os_version));
        for (Class<? extends WindowsSystem> cls : valid_versions.values()) {
            try {
                return (WindowsSystem)cls.newInstance();
            } catch (Exception e) {
                Debug.log.out("WindowsSystem: Unable to initialize system class " + cls, e);
            } catch (UnsatisfiedLinkError ule) {
                Debug.log.out("WindowsSystem: Unable to link library (check service pack)", ule);
            }
        }
        // Reached when no table entry matches or every candidate failed to construct.
        return new WindowsSystem();
    }

    // NOTE: The table is in reverse version order, so the newest system class
    // not newer than the OS version is tried first, then the older ones
    private static SortedMap<Version, Class<? extends WindowsSystem>> getVersionTable() {
        SortedMap<Version, Class<? extends WindowsSystem>> version_map = 
            new TreeMap<Version, Class<? extends WindowsSystem>>(Collections.reverseOrder());
        // Windows version # -- System class
        version_map.put(new Version(6), VistaSystem.class);
        version_map.put(new Version(5, 1), XPSystem.class);
        return version_map;
    }

    /**
     * Local PerformanceMonitor
     */
    private final WindowsMonitor _local_monitor;
}
