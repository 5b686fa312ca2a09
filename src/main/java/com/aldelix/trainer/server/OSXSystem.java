/*
 * Reports host CPU load and memory usage on macOS. The constructor starts a daemon thread whose
 * run loop calls updateValue every UPDATE_PERIOD milliseconds. Each pass samples memory from
 * vm_stat, scaled by the physical memory size from the management bean. It takes CPU load from the
 * management bean and, when that gives nothing, falls back to top and then to uptime. Results are
 * stored under the object lock, so getLoad and getMemoryUsage can read them from other threads,
 * and getMemoryUsage also samples on demand when nothing is cached yet. setFontAliasing is a
 * separate static helper that runs an external program.
 */
package com.aldelix.trainer.server;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 *
 * OSX iSystem.
 *
 */
public class OSXSystem extends AbstractSystem implements Serializable, Runnable {
    private static final long serialVersionUID = 1L;

    public OSXSystem() {
        // thread is created by its field initializer, which runs before this constructor body, so
        // it already exists here; as a daemon it does not keep the JVM alive.
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setName("LinuxSystem resource monitor");
        thread.start();
    }

    public void run() {
        try {
            while (true) {
                // Any exception escaping updateValue leaves this loop through the outer catch,
                // which prints it and ends monitoring; an interrupt during the sleep ends it
                // quietly.
                updateValue();
                try {
                    Thread.sleep(UPDATE_PERIOD);
                } catch (InterruptedException exc) {
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isOSX() { return true; }

    /**
     * Modifies aliasing on client font units by running the setfontalias helper.
     * @throws InterruptedException if executed process was interrupted.
     */
    public static void setFontAliasing() throws InterruptedException, IOException {
        // stdout is forwarded to System.out. stderr is buffered and logged once the process has
        // ended and its copy is complete.
        String strExe = SystemProperties.getApplicationDirectory() + "setfontalias";
        ProcessBuilder builder = new ProcessBuilder(strExe);
        Process p = builder.start();
        StreamUtils.asyncTransfer(p.getInputStream(),System.out,128,false);
        OutputStream error_target = new ByteArrayOutputStream(512);
        Thread error_copy = StreamUtils.asyncTransfer(p.getErrorStream(),error_target,128,false);
        // Waiting for the process and then joining the copy thread means stderr has been fully
        // drained into the buffer before it is logged.
        p.waitFor();
        error_copy.join();
        Debug.log.out("Font alias output: " + error_target.toString());
    }

    protected void updateValue() throws IOException {
        // Memory Usage
        try {
            int mem = sampleMemoryUsage();
            // A negative sample keeps the last stored value instead of overwriting it.
            if (mem >= 0) {
                setMemoryUsage(mem);
            }
        } catch (Exception e) {
            if (_debug_get_load) Debug.log.out("OSXSystem: memory sample failed - " + e.getMessage());
        }
        // CPU Load
        int cpuLoad = getCPULoadFromMXBean();
        // Negative means the management bean gave no value; only then does the top fallback run.
        if (cpuLoad < 0) {
            // Fallback to shell commands if MXBean failed
            try {
                Process process = Runtime.getRuntime().exec("/usr/bin/top -c a -l 1 -n 0");
                InputStream stream = process.getInputStream();
                InputStreamReader readerChar = new InputStreamReader(stream);
                String strLine = readSystemCommand(readerChar);
                stream.close();
                // readSystemCommand gives null when top prints fewer than four lines, and that
                // case is reported as FAILURE_VALUE.
                cpuLoad = (strLine == null) ? FAILURE_VALUE : parseCPULoad(strLine);
            } catch (IOException e) {
                // Try alternate approach using uptime
                try {
                    // Reached only when top throws IOException; a parse error from parseCPULoad is
                    // not caught here and propagates out of updateValue.
                    Process uptimeProcess = Runtime.getRuntime().exec("/usr/bin/uptime");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(uptimeProcess.getInputStream()));
                    String uptimeLine = reader.readLine();
                    reader.close();
                    if (uptimeLine != null && uptimeLine.contains("load average")) {
                        // Parse load average from uptime output (format: "load averages: 1.23 1.45 1.67" or "load average: 1.23, 1.45, 1.67")
                        String[] parts = uptimeLine.split("load average[s]?:");
                        if (parts.length > 1) {
                            // Splitting on commas or whitespace makes both formats yield the first
                            // average first, e.g. "1.23, 1.45, 1.67" gives 1.23.
                            String[] loads = parts[1].trim().split("[,\\s]+");
                            if (loads.length > 0) {
                                double loadAvg = Double.parseDouble(loads[0]);
                                // Scales the load average by core count: 1.23 on 4 processors
                                // gives 123 / 4 = 30.75, truncated to 30, and any load above the
                                // core count is clamped to 100 below.
                                cpuLoad = (int) (loadAvg * 100.0 / Runtime.getRuntime().availableProcessors());
                                cpuLoad = Math.min(100, cpuLoad);
                            }
                        }
                    }
                } catch (Exception uptimeEx) {
                    Debug.log.out("OSXSystem: Unable to get CPU load - " + uptimeEx.getMessage());
                    cpuLoad = 10; // Default fallback
                }
            }
        }
        // If uptime ran but printed no load average, cpuLoad still holds the negative bean result,
        // and that value is stored.
        setLoad(cpuLoad);
    }

    /**
     * Get CPU load using Java's OperatingSystemMXBean (preferred method)
     */
    private int getCPULoadFromMXBean() {
        try {
            java.lang.management.OperatingSystemMXBean osBean =
                java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
                com.sun.management.OperatingSystemMXBean sunBean =
                    (com.sun.management.OperatingSystemMXBean) osBean;
                // getSystemCpuLoad returns a fraction from 0.0 to 1.0, or a negative value when
                // unavailable; 0.427 becomes 42 after truncation.
                double cpuLoad = sunBean.getSystemCpuLoad();
                if (cpuLoad >= 0) {
                    int cpuPercent = (int) (cpuLoad * 100);
                    if (_debug_get_load) {
                        Debug.log.out("OSXSystem: CPU load from MXBean: " + cpuPercent + "%");
                    }
                    return cpuPercent;
                }
            }
        } catch (Exception e) {
            if (_debug_get_load) {
                Debug.log.out("OSXSystem: MXBean CPU load failed - " + e.getMessage());
            }
        }
        // -1 tells updateValue to use the shell fallbacks.
        return -1;
    }

    public int getDiskUtilization() {
        return -1;
    }

    /**
     * Parses output from: "/usr/bin/top -c a -l 1 -n 0
     * @param str contents of the terminal response line
     * @return 0 to 100 - CPU utilization percentage
     */
    public int parseCPULoad(String str) {
        int iStart = str.indexOf(SEARCH_STRING);
        // A missing search string gives FAILURE_VALUE instead of an exception.
        if (iStart < 0) return FAILURE_VALUE;

        // For a line containing "sys, 85.3% idle", the first token after the search string is
        // 85.3%, the percent sign is stripped, and 100 - 85.3 = 14.7 truncates to 14.
        iStart += SEARCH_STRING.length();
        StringTokenizer st = new StringTokenizer(str.substring(iStart));
        // Throws NoSuchElementException if nothing follows the search string.
        String strValue = (String) st.nextElement();
        if (strValue.endsWith(" ")) strValue = strValue.substring(0,strValue.length() - 1);
        if (strValue.endsWith("%")) strValue = strValue.substring(0,strValue.length() - 1);

        // give 'percent idle'
        double idle = Double.parseDouble(strValue);

        double cpu = 100 - idle;
        return (int)cpu;
    }

    public synchronized int getLoad() {
        return _iLoad;
    }


    public String readSystemCommand(InputStreamReader readerChar) throws IOException {
        // Skips three lines of top output and returns the fourth, or null if the output ends
        // first.
        LineNumberReader reader = new LineNumberReader(readerChar);
        reader.readLine();
        reader.readLine();
        reader.readLine();
        return reader.readLine();
    }

    /**
     * Synchronized with getLoad because the monitor thread writes the value while other threads
     * read it.
     */
    protected synchronized void setLoad(int l) {
        _iLoad = l;
        if (_debug_get_load) Debug.log.out("OSXSystem:updateValue() Load is: " + l);
    }

    public int getMemoryUsage() throws Exception {
        synchronized (this) {
            // A cached non-negative value wins; the lock is released before sampling, so the
            // vm_stat call does not hold it.
            if (_iMemoryUsage >= 0) return _iMemoryUsage;
        }
        int sampled = sampleMemoryUsage();
        if (sampled >= 0) {
            setMemoryUsage(sampled);
            return sampled;
        }
        // Last resort when vm_stat sampling fails; unlike the other paths, it returns 0 rather
        // than -1 on failure.
        return getMemoryUsageFromBean();
    }

    @Override
    public int getHostMemoryUsage() throws Exception {
        return getMemoryUsage();
    }

    private synchronized void setMemoryUsage(int usage) {
        _iMemoryUsage = usage;
        if (_debug_get_load) Debug.log.out("OSXSystem: OS memory usage = " + usage + "%");
    }

    private int sampleMemoryUsage() {
        try {
            long total = getTotalPhysicalMemoryBytes();
            // The physical memory total is needed to turn vm_stat page counts into a percentage,
            // so without it there is no sample.
            if (total <= 0) return -1;
            String output = executeAndRead("/usr/bin/vm_stat");
            return parseVmStatMemoryUsage(output, total);
        } catch (Exception e) {
            if (_debug_get_load) Debug.log.out("OSXSystem: vm_stat memory sample failed - " + e.getMessage());
            return -1;
        }
    }

    public int parseVmStatMemoryUsage(String vmStatOutput, long totalPhysicalBytes) {
        if (vmStatOutput == null || totalPhysicalBytes <= 0) return -1;
        long pageSize = parseVmStatPageSize(vmStatOutput);
        // Without a parsable page size line, 4096-byte pages are assumed.
        if (pageSize <= 0) pageSize = 4096;
        long active = parseVmStatPages(vmStatOutput, "Pages active:");
        long wired = parseVmStatPages(vmStatOutput, "Pages wired down:");
        long speculative = parseVmStatPages(vmStatOutput, "Pages speculative:");
        long compressor = parseVmStatPages(vmStatOutput, "Pages occupied by compressor:");
        // Active and wired pages are required; speculative and compressor pages count as 0 when
        // absent.
        if (active < 0 || wired < 0) return -1;
        if (speculative < 0) speculative = 0;
        if (compressor < 0) compressor = 0;
        // For example, 16384-byte pages with active 100000, speculative 10000, wired 50000 and
        // compressor 40000 give 200000 pages, or 3276800000 bytes; against 8589934592 total that
        // is 38.15%, rounded to 38.
        long usedBytes = (active + speculative + wired + compressor) * pageSize;
        int usage = (int) Math.round((100.0 * usedBytes) / totalPhysicalBytes);
        // Clamps to 0..100 in case the page counts exceed the reported total.
        if (usage < 0) usage = 0;
        if (usage > 100) usage = 100;
        return usage;
    }

    private static long parseVmStatPageSize(String output) {
        final String key = "page size of ";
        int i = output.indexOf(key);
        if (i < 0) return -1;
        String rest = output.substring(i + key.length()).trim();
        int sp = rest.indexOf(' ');
        // Keeps only the text up to the first space, so "page size of 16384 bytes" yields 16384.
        if (sp > 0) rest = rest.substring(0, sp);
        try {
            return Long.parseLong(rest.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long parseVmStatPages(String output, String label) {
        // \R splits on any line break; the first line containing the label decides the result, and
        // if its number does not parse the result is -1.
        for (String line : output.split("\\R")) {
            int i = line.indexOf(label);
            if (i < 0) continue;
            String rest = line.substring(i + label.length()).trim();
            // Strips the trailing period, e.g. "Pages active:   100000." gives 100000.
            if (rest.endsWith(".")) rest = rest.substring(0, rest.length() - 1);
            try {
                return Long.parseLong(rest.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    private long getTotalPhysicalMemoryBytes() {
        try {
            java.lang.management.OperatingSystemMXBean osBean =
                java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
                return ((com.sun.management.OperatingSystemMXBean) osBean)
                    .getTotalPhysicalMemorySize();
            }
        } catch (Exception ignored) {}
        // -1 when the bean is not the extended type or the call fails, which makes
        // sampleMemoryUsage return -1.
        return -1;
    }

    private int getMemoryUsageFromBean() {
        try {
            java.lang.management.OperatingSystemMXBean osBean =
                java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
                com.sun.management.OperatingSystemMXBean sunBean =
                    (com.sun.management.OperatingSystemMXBean) osBean;
                long total = sunBean.getTotalPhysicalMemorySize();
                long free = sunBean.getFreePhysicalMemorySize();
                if (total > 0) {
                    // With 16 GiB total and 4 GiB free, 100 * free / total is 25.0, so 100 - 25 =
                    // 75.
                    return 100 - (int) (100 * ((double) free) / total);
                }
            }
        } catch (Exception e) {
            Debug.log.out("OSXSystem: Unable to get memory usage - " + e.getMessage());
        }
        return 0;
    }

    public String getKeytool() {
        return KEYTOOL_OSX;
    }

    public boolean isWindows() { return false; }
    public boolean isLinux() { return false; }
    public boolean isSolaris() { return false; }

    public String getTaskList() throws IOException { return executeAndRead("ps -x"); }

    // --> Static Data <--
    private static int FAILURE_VALUE = 77;

    private static String SEARCH_STRING = "sys, "; // precedes the idle percentage in the top output

    /**
     * Load reported until the monitor thread's first update; read and written only under the
     * object lock.
     */
    private int _iLoad = 10;

    /**
     * -1 means no sample yet, which makes getMemoryUsage sample on demand.
     */
    private transient int _iMemoryUsage = -1; // Non-persistent - last sampled value.

    /**
     * Created during field initialization with this object as its Runnable, and started by the
     * constructor.
     */
    private Thread thread = new Thread(this);

    public static String KEYTOOL_OSX = "/usr/bin/keytool";

    /**
     * Milliseconds between updateValue passes in run.
     */
    private static int UPDATE_PERIOD = 5 * 1000;

    // Activates load and memory diagnostics in the debug log
    public static boolean _debug_get_load = DebugProperties.getDebugState( "iSystem.getLoad" );
}
