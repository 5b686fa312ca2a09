package com.aldelix.trainer.controller.engines;

import com.aldelix.util.ConsoleLogger;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Central location for logging configuration and static members related to
 * cloud account management.
 */
public class CloudAccounts {

    /**
     * Set new logger.
     * 
     * @param logger Destination for cloud activity text.
     */
    public static void setLogger( Logger logger) {
        // The time settings are applied to the logger passed in, including one supplied from
        // outside.
        logger.setShowTime(true);
        logger.setTimeFormat( new SimpleDateFormat( "[yyyy.MM.dd 'at' HH:mm:ss.SSS] "));
        String announce = "Starting Cloud Account logger: "+logger+".";
        // log is null only on the first call, from the static initializer, so no switch is
        // announced then.
        if( log != null) {
            log.out( "Switching to logger: "+logger);
            announce += "\n (switched from "+log+")";
        }
        // When switching, the announcement reads "Starting Cloud Account logger: X." followed by a
        // line "(switched from Y)".
        log = logger;
        log.out( announce);
    }
    
    /**
     * Convenience method that initializes a file log.
     * 
     * @param folder_in_which_to_write_aws_log Folder in which the {@link #CLOUD_LOG_FILENAME} file is written.
     */
    public static void initLogFolder( File folder_in_which_to_write_aws_log) {
        // Start logging to file
    	FileAndConsoleLogger new_logger = new FileAndConsoleLogger( new File( folder_in_which_to_write_aws_log, CLOUD_LOG_FILENAME), false);
        // The file logger writes to the file only.
        new_logger.setEchoToConsole(false);
        setLogger( new_logger);
    }

    /** Name of the cloud account log file. */
    public static final String CLOUD_LOG_FILENAME = "CloudAccounts.log";
    
    /**
     * Log where high-level AWS operations are explained in text.
     * Default logger is console, and may be replaced with file.
     */
    public static Logger log;
    
    // Initialize AWS logging to default console logger
    static {
        // This runs in textual order after the log field. An initializer on log placed below this
        // block would replace the console logger set here.
        setLogger( new ConsoleLogger());
    }
    
}
