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
 *  Class to provide several basic services relating to the underlying operating system.
 *  This class contains the Linux-specific functionality.
 */

public class LinuxSystem extends PerformanceMonitoredSystem
{
  public LinuxSystem()
  {
    UnixPerformanceMonitor lpm = null;

    // Processor utilization is required. If it or the monitor creation fails, the error is logged.
    // A monitor created before the failure is still kept; if creation itself failed,
    // getLocalPerformanceMonitor returns null.
    try
    {
      lpm = UnixPerformanceMonitor.createLocalLinuxMonitor();

      lpm.getCounter(PredefinedCounterDescriptor.PROCESSOR_UTILIZATION);

      // Optional counters; their absence on this host is tolerated.

      try
      { lpm.getCounter(PredefinedCounterDescriptor.CPU_STEAL_TIME); }

      catch(PerformanceMonitorException pme)
      {   }

      try
      { lpm.getCounter(PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED); }

      catch(PerformanceMonitorException pme)
      {   }
    }
    catch(PerformanceMonitorException pme)
    {
      Debug.log.out("Unable to complete Linux performance monitoring initialization", pme);
    }

    _monitor = lpm;
  }

  
  /**
   *  Log method for debugging platform configuration discovery on Linux systems. This method
   *  will inspect the /etc directory for files terminating with "-release", and will import
   *  matched regular files to the debug log (e.g., redhat-release and SuSE-release) for
   *  vendor identification. If no such files are found a line to that effect is added.
   */
  
  public static void debugRelease()
  {
    File etcdir = new File("/etc");
    // listFiles returns null when /etc cannot be listed. That case and an empty match are reported
    // the same way.
    File[] files = etcdir.listFiles(new SuffixFilter("-release"));
    
    if(files == null || files.length == 0)
    {
      Debug.log.out("Unable to locate Linux Release indicator file");
    }
    else
    {
      for(File relfile : files)
      {
        // Only regular files are imported; directories whose names end in -release are skipped.
        if(relfile.isFile())
          Debug.log.importTextFile(relfile);
      }
    }
  }


// iSystem ------------------------------------------------------------------------------------

  public boolean isLinux()
  {
    return(true);
  }
  
  
  public String getTaskList() throws IOException
  {
    // The listing is the raw command output.
    return(executeAndRead("ps -x"));
  }
  
  public SystemPerformanceMonitor getLocalPerformanceMonitor()
  {
    return(_monitor);
  }
  
  
  /**
   *  The local-system instance monitor shall be instantiated at the creation of the local
   *  system provider (this instance), and is held as a local reference.
   */
   
  private final UnixPerformanceMonitor _monitor;
}
