package com.aldelix.util;

/**
 * This class provides basic logging and debugging utilities to the application.  A shared instance is available
 * to use for all logging operations using output to a designated log file.
 *
 */
public class Debug
{
   public static final String DIAG_LOG_FILENAME = "diagnostic.log";

   public static Logger log = new FileAndConsoleLogger(DIAG_LOG_FILENAME);

   public static final Logger expendable = new FileAndConsoleLogger(DIAG_LOG_FILENAME);

   /**
    * Static fields initialize in order, so this first lookup loads the settings file before the
    * block below reads the loaded states.
    */
   public static boolean _debug_show_time = DebugProperties.getDebugState("Debug.show_time");

   static
   {
      String response = DebugProperties.getProperties();
      if(DebugProperties.getDebugState("Debug.bypass_console"))
         log.setEchoToConsole(false);
      if(response != null)
         log.out(response);
      // Applied after the settings echo, so that block prints without a timestamp.
      log.setShowTime(_debug_show_time);
   }

   /**
    * Replaces the shared log, e.g. with one writing into the preferences folder; later calls of
    * Debug.log write there.
    */
   public static void setLogger(Logger logger)
   {
      if(logger == null)
         throw new NullPointerException("logger");
      log = logger;
   }

   /**
    * Gives the calling thread its own in-memory log, which also receives what the thread writes
    * to Debug.log; see {@link BaseLogger#createThreadLocalLogger(boolean)}.
    */
   public static ThreadLocalLogger createThreadLocalLogger(boolean echo_to_default_logger)
   {
      return BaseLogger.createThreadLocalLogger(echo_to_default_logger);
   }

}
