/*
 * Builds and wraps LinuxPerformanceMonitorImp instances. createMonitor reads .properties
 * configuration files from a preference folder and turns each one into a command-based or
 * file-based stat source. It then appends any alternate sources and drops every source whose
 * pruneMissingCounters reports that nothing in it applies. The remaining sources feed a
 * CounterParserNode inside a new implementation, which is checked for missing counters and
 * prepared for use before it is wrapped. When counters are missing, the proc files named by the
 * configuration are copied into the debug log at once and again after a delay on a background
 * thread; instance methods delegate to the wrapped implementation.
 */
package com.dalvinia.monitoring.unix;

import com.aldelix.trainer.server.LinuxSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.util.Duration;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class UnixPerformanceMonitor
extends SystemPerformanceMonitor<LinuxPerformanceMonitorImp>
{
    /**
     * Delay before MissingCounterResampler takes its second snapshot of the proc files.
     */
    private static final long MISSING_COUNTER_RESAMPLE_DELAY_MS = 4000;
    
    private UnixPerformanceMonitor(LinuxPerformanceMonitorImp wrapped)
    {
        super(wrapped);
    }


    
    @Override
    public void close()
    throws PerformanceMonitorException
    {
        _monitor.close();
    }

    /**
     * Builds a separate monitor that shares this one's thread group and IoDecoderCache but gets a
     * cloned source tree. The outer lock keeps the active counter list, its id and the state
     * parameters consistent while they are copied. The new implementation's lock is taken inside
     * it, and that object has not yet been handed out.
     */
    @Override 
    public UnixPerformanceMonitor replicate()
    throws PerformanceMonitorException 
    {
        LinuxPerformanceMonitorImp     imp;
        synchronized(getCounterLock()) {
            imp = new LinuxPerformanceMonitorImp(_monitor._sources.cloneState(),
                                                  _monitor.getThreadGroup(), _monitor.getIoDecoderCache());
            // copy over the active counters
            List<CounterDescriptor> counters = new ArrayList<>(30);
            // loadActiveCounters fills the list and returns the id that setActiveCounters needs
            // alongside it.
            int id = _monitor.loadActiveCounters(counters);
            synchronized(imp.getCounterLock()) {
                imp.setActiveCounters(counters, id);
                imp.copyStateParametersFrom(_monitor);
            }
        }
        return new UnixPerformanceMonitor(imp);
    }

    
    /**
     * Get back the last value updated from the specific LinuxRawCounter, if any.
     */
    public Long getLastValueFromRawCounter(LinuxRawCounter lrc)
    {
        return _monitor.getLastValueFromRawCounter(lrc);
    }



    /**
     * Switches the underlying monitor into or out of test mode.
     */
    public void setTestMode(boolean testing)
    {
        _monitor.setTestMode(testing);
    }
    
    public void setCounterStaleAfter(long time, TimeUnit unit)
    {
        _monitor.setCounterStaleAfter(time, unit);
    }
    
    /**
     * The Duration's value and units.time_unit become the count and TimeUnit of the overload
     * above.
     */
    public void setCounterStaleAfter(Duration dur)
    {
        setCounterStaleAfter(dur.value, dur.units.time_unit);
    }    


    
    /**
     * Runs close when the garbage collector finalizes this wrapper, so _monitor.close() also runs
     * for a wrapper that was dropped without an explicit close.
     */
    @Override
    protected void finalize()
    throws Throwable
    {
        close();
        super.finalize();
    }
    
    /**
     * Constructs a UnixPerformanceMonitor for the local system using the configuration
     * files in the default Linux configuration folder.
     */
    public static UnixPerformanceMonitor createLocalLinuxMonitor()
    throws PerformanceMonitorException
    {
        // Local defaults: the perf-lin folder, a null working directory, TimeStatSource as the
        // only alternate source, graceful error handling, AIX-specific counters omitted and the
        // Linux optional counters treated as optional.
        return createMonitor(new PreferenceFolder(DEFAULT_LINUX_CONFIG_FOLDER), 
                             ThreadUtils.getWpiUtilsGroup(), null, 
                             Collections.singletonList(new TimeStatSource()),
                             true,
                             LinuxRawCounter.getAixSpecificCounters(),
                             LinuxRawCounter.getLinuxOptionalCounters());
    }

    /**
     * Performs the delayed second dump of proc files; it holds the directory and the name set it
     * was given without copying them.
     */
    static class MissingCounterResampler
    implements Runnable
    {
        private final Set<String>   _filenames;
        private final File          _base_dir;


        MissingCounterResampler(File basedir, Set<String> filenames)
        {
            _base_dir = basedir;
            _filenames = filenames;
        }


        @Override
        public void run()
        {
            long sleep_start = System.nanoTime();
            // An interrupt cuts the wait short and is only logged; the dump still runs, and the
            // logged delay is the measured elapsed time, so it can be below 4000 ms.
            try { Thread.sleep(MISSING_COUNTER_RESAMPLE_DELAY_MS); }
            catch(InterruptedException ie) {
                Debug.log.out("LinuxPerformanceMonitor$MissingCounterResampler - interrupted during resample delay", ie);
            }
            Debug.log.writeToLog("Resampling proc files after " +
                                 TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - sleep_start) + 
                                 "ms delay");
            dumpFiles(_base_dir, _filenames);
        }
    }
    
    /**
     * Builds a monitor from alternate sources only, with no configuration files and a decoder
     * cache with no working directory; no proc file names are gathered, so nothing is dumped here.
     */
    public static UnixPerformanceMonitor createMonitor(ThreadGroup threads,
                                                       List<? extends LinuxStatSource> alternate_sources,
                                                       boolean gracefull_errors,
                                                       EnumSet<LinuxRawCounter> omit,
                                                       Set<LinuxRawCounter> optional)
    throws PerformanceMonitorException
    {
        List<LinuxStatSource>   parsers = new ArrayList<>(alternate_sources.size());
        for (LinuxStatSource altsource : alternate_sources) {
            if (!altsource.pruneMissingCounters())
                parsers.add(altsource);
        }
        // create the monitor
        LinuxPerformanceMonitorImp  monitor = new LinuxPerformanceMonitorImp(new CounterParserNode<>(parsers),
                                                                              threads, new IoDecoderCache(null));
        monitor.isMissingCounters(omit, optional);
        monitor.prepareForUse();
        return new UnixPerformanceMonitor(monitor);
    }
    
    /**
     * Files are processed in the order listFiles returns them, and all file sources come before
     * the alternate sources in the parser list. With gracefull_errors true, a failing file is
     * logged and skipped; with false, the first failure ends construction by throwing.
     */
    public static UnixPerformanceMonitor createMonitor(PreferenceFolder folder, ThreadGroup threads,
                                                       File working_dir,
                                                       List<? extends LinuxStatSource> alternate_sources, 
                                                       boolean gracefull_errors,
                                                       EnumSet<LinuxRawCounter> omit,
                                                       Set<LinuxRawCounter> optional)
    throws PerformanceMonitorException
    {
        Collection<PreferenceFile>  files = folder.listFiles(CONFIGURATION_FILE_SUFFIX);
        List<LinuxStatSource>       parsers = new ArrayList<>(files.size() + alternate_sources.size());
        IoDecoderCache              decoder_cache = new IoDecoderCache(working_dir);
        Set<String>                 procfiles = new HashSet<>(files.size() + 10);
        
        for(PreferenceFile file : files) {
            URL source = file.getSource();
            if (source == null)
                continue;
            if (DEBUG_LOAD_CONFIG_FILES) Debug.log.out("LinuxPerformanceMonitor: loading configuration file " + source);
            String  filename = source.getPath();
            // Keeps only the last path segment for log messages; for example, a path ending in
            // /perf-lin/cpu.properties is logged as cpu.properties.
            filename = filename.substring(filename.lastIndexOf('/') + 1);
            try {
                Properties props = new Properties();
                try (InputStream in = source.openStream()) {
                    props.load(in);
                }
                // prune out any blocks that do not apply to this system   
                LinuxStatSource    stat_source = null;
                // A Command property selects a process-based source and takes precedence over
                // File; with neither property, the file is skipped without logging.
                if (props.containsKey("Command")) {
                    stat_source = new LinuxStatProcess(decoder_cache, props);
                } else {
                    String procfile = props.getProperty("File");
                    if (procfile == null)
                        continue;
                    // The proc file name is recorded before the source is built or pruned, so it
                    // is still dumped later if construction throws or nothing in the file applies.
                    procfiles.add(procfile);
                    stat_source = new LinuxProcFile(decoder_cache, props);
                }
                if (!stat_source.pruneMissingCounters()) {
                    // add in any remaining blocks
                    parsers.add(stat_source);
                    if (DEBUG_LOAD_CONFIG_FILES) Debug.log.out("LinuxPerformanceMonitor: successfully loaded file " + filename);
                    continue;
                } else {
                    if (DEBUG_LOAD_CONFIG_FILES)
                            Debug.log.out("LinuxPerformanceMonitor: no patterns from file " + filename +
                                               " apply to current system");
                }
            } catch(IOException ex) {
                // I/O errors are always logged with their trace; PerformanceMonitorException is
                // logged only when DEBUG_LOAD_CONFIG_FILES is set, and other runtime errors log a
                // full trace in debug mode or just the message otherwise.
                Debug.log.out("LinuxPerformanceMonitor: Error processing file " + filename, ex);
                if (!gracefull_errors)
                    throw new PerformanceMonitorException(ex);
            } catch (PerformanceMonitorException pme) {
                if (DEBUG_LOAD_CONFIG_FILES)
                    Debug.log.out("LinuxPerformanceMonitor: Error testing configuration from " + filename, pme);
                if (!gracefull_errors)
                    throw pme;
            } catch(RuntimeException re) {
                if (DEBUG_LOAD_CONFIG_FILES)
                    Debug.log.out("LinuxPerformanceMonitor: Unable to process file " + filename, re);
                else Debug.log.out("LinuxPerformanceMonitor: Unable to process file " + filename + " - " + re);
                if (!gracefull_errors)
                    throw re;
            }
        }
        // Alternate sources are pruned the same way as file sources and appended after them.
        for (LinuxStatSource altsource : alternate_sources) {
            if (!altsource.pruneMissingCounters())
                parsers.add(altsource);
        }
        // create the monitor
        LinuxPerformanceMonitorImp  monitor = new LinuxPerformanceMonitorImp(new CounterParserNode<>(parsers),
                                                                             threads, decoder_cache);
        if (monitor.isMissingCounters(omit, optional))
        {
            // we're missing some counters, so dump the proc files for our records, and dump
            // them again after a short delay.
            dumpFiles(working_dir, procfiles);
            LinuxSystem.debugRelease();
            Thread  resampler = new Thread(threads, new MissingCounterResampler(working_dir, procfiles),
                                           "Proc file resampler");
            // Minimum priority and daemon status keep the resampler at the lowest scheduling
            // priority and stop it from holding the JVM open; it runs in the caller's thread
            // group.
            resampler.setPriority(Thread.MIN_PRIORITY);
            resampler.setDaemon(true);
            resampler.start();
        }
        monitor.prepareForUse();
        return new UnixPerformanceMonitor(monitor);
    }
    /**
     * Import the text of the provided filenames (found in base_dir) into the debug log
     */
    public static void dumpFiles(File base_dir, Set<String> filenames)
    {
            // Names are resolved against base_dir; with the null base_dir that
            // createLocalLinuxMonitor leads to, new File(null, name) uses the name on its own, and
            // an empty set logs nothing.
            for (String filename : filenames) {   
                Debug.log.importTextFile(new File(base_dir, filename));
            }
    }

    /**
     * Mutable flag read at each logging site in createMonitor, initialized from the debug property
     * LinuxPerformanceMonitor.configFileLoading.
     */
    public static boolean DEBUG_LOAD_CONFIG_FILES = DebugProperties.getDebugState("LinuxPerformanceMonitor.configFileLoading");
    public static final String CONFIGURATION_FILE_SUFFIX = ".properties";

    /**
     * Folder name given to PreferenceFolder by createLocalLinuxMonitor.
     */
    public static final String DEFAULT_LINUX_CONFIG_FOLDER = "perf-lin";
}
