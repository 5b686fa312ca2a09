/*
 * Builds and wraps a Linux performance monitor implementation from counter sources. The factory
 * methods gather stat sources, drop each one whose pruneMissingCounters() returns true, and wrap
 * the rest in a CounterParserNode for a new LinuxPerformanceMonitorImp. They then run
 * isMissingCounters and prepareForUse on it. Sources can come from ".properties" files in a
 * preference folder, from caller-supplied sources, or from both. When the folder-based factory
 * finds missing counters, it dumps the named proc files to the debug log right away and again
 * after a delay on a daemon thread. replicate copies active counters and state under both
 * monitors' counter locks, and most other methods delegate to the wrapped implementation.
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

public class UnixPerformanceMonitor extends SystemPerformanceMonitor<LinuxPerformanceMonitorImp>
{
  /**
   * Milliseconds MissingCounterResampler sleeps before its second dump of the proc files.
   */
  private static final long MISSING_COUNTER_RESAMPLE_DELAY_MS = 4000L;
	/**
	 * Private, so instances come only from the factory methods and replicate.
	 */
	private UnixPerformanceMonitor(LinuxPerformanceMonitorImp wrapped)
	{
		super(wrapped);
	}

  @Override
  public void close() throws PerformanceMonitorException
  {
    // Also reached from finalize, before the superclass finalizer runs.
    _monitor.close();
  }
  
  @Override
  public UnixPerformanceMonitor replicate() throws PerformanceMonitorException
  {
    LinuxPerformanceMonitorImp imp;
    // Holding the source lock keeps the active-counter list and its id consistent while they are
    // copied. The copy's lock is always taken inside it, so the lock order is source first, then
    // copy.
    synchronized(getCounterLock())
    {
      // The copy gets cloned parser state but the same thread group and the same IoDecoderCache
      // instance as the source.
      imp = new LinuxPerformanceMonitorImp(_monitor._sources.cloneState(), _monitor.getThreadGroup(), _monitor.getIoDecoderCache()); 
      List<CounterDescriptor> counters = new ArrayList<CounterDescriptor>(30);
      // The returned id travels with the filled list into setActiveCounters, so the copy receives
      // both together.
      int id = _monitor.loadActiveCounters(counters);
      synchronized (imp.getCounterLock())
      {
        imp.setActiveCounters(counters, id);
        imp.copyStateParametersFrom(_monitor);
      }
    }
    return new UnixPerformanceMonitor(imp);
  }

  public Long getLastValueFromRawCounter(LinuxRawCounter lrc)
  {
    return _monitor.getLastValueFromRawCounter(lrc);
  }
  
  public void setTestMode(boolean testing)
  {
    _monitor.setTestMode(testing);
  }
  
  public void setCounterStaleAfter(long time, TimeUnit unit)
  {
    _monitor.setCounterStaleAfter(time, unit);
  }
  
  /**
   * The Duration is split into a value and the TimeUnit of its units.
   */
  public void setCounterStaleAfter(Duration dur)
  {
    setCounterStaleAfter(dur.value, dur.units.time_unit);
  }
  
  @Override
  protected void finalize() throws Throwable
  {
    close();
    super.finalize();
  }
	
	/**
	 * Reads the "perf-lin" folder with a null working directory and a single TimeStatSource as the
	 * alternate source. It skips bad files instead of throwing, omits the AIX-specific counters,
	 * and treats the Linux optional counters as optional.
	 */
	public static UnixPerformanceMonitor createLocalLinuxMonitor() throws PerformanceMonitorException
	{
	  PreferenceFolder system_folder = new PreferenceFolder(DEFAULT_LINUX_CONFIG_FOLDER);
	  return createMonitor(system_folder, ThreadUtils.getWpiUtilsGroup(), null, 
	                       Collections.<TimeStatSource>singletonList(new TimeStatSource()),
	                       true, LinuxRawCounter.getAixSpecificCounters(), LinuxRawCounter.getLinuxOptionalCounters());
	}
	
  /**
   * Uses only the caller's sources, with a decoder cache that has no working directory. Unlike the
   * folder variant, it never dumps files or starts a resampler.
   */
  public static UnixPerformanceMonitor createMonitor(ThreadGroup threads, 
                                                     List<? extends LinuxStatSource> alternate_sources,
                                                     boolean gracefull_errors, EnumSet<LinuxRawCounter> omit, Set<LinuxRawCounter> optional) 
    throws PerformanceMonitorException
  {
    List<LinuxStatSource> parsers = new ArrayList<LinuxStatSource>(alternate_sources.size());
    for(LinuxStatSource altsource : alternate_sources)
    {
      if (!altsource.pruneMissingCounters())
        parsers.add(altsource);
    }

    LinuxPerformanceMonitorImp monitor = new LinuxPerformanceMonitorImp(new CounterParserNode<LinuxStatSource>(parsers), threads, new IoDecoderCache(null));
    monitor.isMissingCounters(omit, optional);
    monitor.prepareForUse();
    return new UnixPerformanceMonitor(monitor);
  }
	
	/**
	 * Factory method to create a LinuxPerformanceMonitor from a folder of 
	 * configuration files all ending with the suffix ".properties".
	 * 
	 * @param threads ThreadGroup to use for helper threads
	 * @param gracefull_errors true - any individual file that is unable to be
	 *        read or parsed will be skipped, false - the first error encountered
	 *        will be thrown
	 * @param alternate_sources alternate configuration file to include 
	 * @param optional counters in the list of omitted that are needed and should trigger full logging with rapid resampling
	 * @throws PerformanceMonitorException 
	 */
	public static UnixPerformanceMonitor createMonitor(PreferenceFolder folder, ThreadGroup threads, File working_dir,
	                                               List<? extends LinuxStatSource> alternate_sources, 
	                                               boolean gracefull_errors, EnumSet<LinuxRawCounter> omit, Set<LinuxRawCounter> optional) throws PerformanceMonitorException
	{
	  // Only files carrying the ".properties" suffix are considered.
	  Collection<PreferenceFile> files = folder.listFiles(CONFIGURATION_FILE_SUFFIX);
	  List<LinuxStatSource> parsers = new ArrayList<LinuxStatSource>(files.size() + alternate_sources.size());
	  IoDecoderCache decoder_cache = new IoDecoderCache(working_dir);
	  // Collects the proc file names from "File" entries for dumping when counters turn out
	  // missing. The set keeps one entry when several configs name the same file.
	  Set<String> procfiles = new HashSet<String>(files.size() + 10);
	  
    for(PreferenceFile file : files)
		{
		  URL source = file.getSource();
		  // A file without a source URL is skipped without any log output.
		  if (source == null)
		    continue;
		  if (DEBUG_LOAD_CONFIG_FILES)
		    Debug.log.out("LinuxPerformanceMonitor: loading configuration file " + source);
		  String filename = source.getPath();
		  // Keeps only the last path segment for log messages, e.g. "/x/perf-lin/cpu.properties"
		  // becomes "cpu.properties".
		  filename = filename.substring(filename.lastIndexOf('/')+1);
		  try
		  {
	      Properties props = new Properties();
	      InputStream in = source.openStream();
  		  // The stream is closed even when load throws.
  		  try
  		  {
  		    props.load(in);
  		  }
  		  finally
  		  {
  		    in.close();
  		  }
  		  
  		  LinuxStatSource stat_source = null;
        // A "Command" key makes a LinuxStatProcess. Otherwise a "File" key is required for a
        // LinuxProcFile, and a config with neither key is skipped with no error.
        if (props.containsKey("Command"))
          stat_source = new LinuxStatProcess(decoder_cache, props);
        else
        {
          String procfile = props.getProperty("File");
          if (procfile == null)
            continue;
          procfiles.add(procfile);
          stat_source = new LinuxProcFile(decoder_cache, props);
        }
        
        // The source is kept only when pruneMissingCounters() returns false.
        if (!stat_source.pruneMissingCounters())
        {
          parsers.add(stat_source);
          if (DEBUG_LOAD_CONFIG_FILES)
            Debug.log.out("LinuxPerformanceMonitor: successfully loaded file " + filename);
        }
        else if (DEBUG_LOAD_CONFIG_FILES)
          Debug.log.out("LinuxPerformanceMonitor: no patterns from file " + filename + " apply to current system");
		  }
		  catch(IOException ex)
		  {
		    // I/O errors are always logged. With gracefull_errors false, the wrapped exception
		    // aborts the whole factory call; otherwise the loop moves on to the next file.
		    Debug.log.out("LinuxPerformanceMonitor: Error processing file " + filename, ex);
		    if (!gracefull_errors)
		      throw new PerformanceMonitorException(ex);
		  }
		  catch(PerformanceMonitorException pme)
		  {
		    // Logged only under the debug flag, and rethrown unchanged when errors are not
		    // graceful.
		    if (DEBUG_LOAD_CONFIG_FILES)
		      Debug.log.out("LinuxPerformanceMonitor: Error testing configuration from " + filename, pme);
		    if (!gracefull_errors)
		      throw pme;
		  }
      catch (RuntimeException re)
      {
        // Runtime failures are always logged, with a stack trace only when the debug flag is set.
        if (DEBUG_LOAD_CONFIG_FILES)
          Debug.log.out("LinuxPerformanceMonitor: Unable to process file " + filename, re);
        else
           Debug.log.out("LinuxPerformanceMonitor: Unable to process file " + filename + " - " + re);
        if (!gracefull_errors)
          throw re;
      }
		}
	  
    // Alternate sources are appended after all file-based sources, so they come last in the parser
    // node.
    for(LinuxStatSource altsource : alternate_sources)
    {
      if (!altsource.pruneMissingCounters())
        parsers.add(altsource);
    }
		
	  LinuxPerformanceMonitorImp monitor = new LinuxPerformanceMonitorImp(new CounterParserNode<LinuxStatSource>(parsers), threads, decoder_cache);

	  // On missing counters, the current proc file contents are logged now, and a low-priority
	  // daemon thread logs them again later without keeping the JVM alive.
	  if (monitor.isMissingCounters(omit, optional))
	  {
	    dumpFiles(working_dir, procfiles);
      LinuxSystem.debugRelease();
      Thread resampler = new Thread(threads, new MissingCounterResampler(working_dir, procfiles), "Proc file resampler");
      resampler.setPriority(Thread.MIN_PRIORITY);
      resampler.setDaemon(true);
      resampler.start();
	  }
	  
	  // Runs after the missing-counter check here and in the other factory method.
	  monitor.prepareForUse();
		return new UnixPerformanceMonitor(monitor);
	}
	
  /**
   * Each name is resolved against working_dir. With a null working_dir, File(null, name) uses the
   * name as given.
   */
  public static void dumpFiles(File working_dir, Set<String> filenames)
  {
    for(String filename : filenames)
      Debug.log.importTextFile(new File(working_dir, filename));
  }

  /**
   * One-shot task that waits MISSING_COUNTER_RESAMPLE_DELAY_MS and then logs the same files a
   * second time.
   */
  static class MissingCounterResampler implements Runnable
  {
    private final Set<String> _filenames;
    private final File _base_dir;
    MissingCounterResampler(File basedir, Set<String> filenames)
    {
      _base_dir = basedir;
      _filenames = filenames;
    }

    @Override
    public void run()
    {
      // Measures the actual time slept, which the log line reports even when the sleep is cut
      // short.
      long sleep_start = System.nanoTime();
      try
      {
        Thread.sleep(MISSING_COUNTER_RESAMPLE_DELAY_MS);
      }
      catch (InterruptedException ie)
      {
        // An interrupt is logged and swallowed, so the second dump still happens early.
        Debug.log.out("LinuxPerformanceMonitor$MissingCounterResampler - interrupted during resample delay", ie);
      }
      Debug.log.writeToLog("Resampling proc files after " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - sleep_start) + "ms delay");
      dumpFiles(_base_dir, _filenames);
    }
  }

	/**
	 * Set to true to log debugging information during configuration file loading.
	 * Useful for debugging configuration file load problems.
	 */
	public static boolean DEBUG_LOAD_CONFIG_FILES = DebugProperties.getDebugState("LinuxPerformanceMonitor.configFileLoading");
	
	public static final String CONFIGURATION_FILE_SUFFIX = ".properties";
	
	/**
	 * Folder name read by createLocalLinuxMonitor.
	 */
	public static final String DEFAULT_LINUX_CONFIG_FOLDER = "perf-lin";
  

}
