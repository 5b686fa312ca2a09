/*
 * Abstracts the host operating system behind one contract. Callers read resource figures as ints,
 * run a command and read its text output, list and kill processes, and query host identity and OS
 * family. They also obtain helpers for performance monitoring, root certificates and remote
 * network configuration. Name and version have setters, so every holder of one instance sees the
 * same mutable values. Instances come from an iSystemFactory.
 */
package com.aldelix.util;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.trainer.server.ShutdownRequest;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.RunningProcessList;

import java.io.IOException;

public interface iSystem {

    public static final int NORMAL = 0;
    public static final int LOW = 1;
    public static final int OVERLOADED = 2;
    public static final int HIGH = 3;

    public abstract int getLoad() throws Exception;

    public abstract int getStealPercent() throws Exception;

    public int getDiskUtilization() throws Exception;

    public int getHostMemoryUsage() throws Exception;

    /**
     * Listing RuntimeException next to IOException puts the unchecked failure into the declared
     * contract.
     */
    public String executeAndRead(String command) throws RuntimeException, IOException;

    public String getTaskList() throws IOException;

    public RunningProcessList getRunningProcessList() throws IOException;

    public ProcessKiller getProcessKiller();

    public ShutdownRequest createShutdownRequest();

    public String getLocalHostname();

    public String getBestRMIAddress();

    public boolean isWindows();

    public boolean isLinux();

    public boolean isSolaris();

    public boolean isOSX();

    public String getName();

    public void setName(String name);

    public String getVersion();

    public void setVersion(String ver);

    public SystemPerformanceMonitor getLocalPerformanceMonitor();

    public String getTcpExecutableFileNameSuffix();

    public SystemCertificateStore getRootCertificateStore(boolean ignore_previous_results) throws IOException;

    public RemoteNetworkConfigurationLookup getNetworkConfigLookup();

}
