/*
 * Holds the static logger shared by the cloud account classes. It starts on the console and can be
 * swapped for another logger or for a file logger in a chosen folder.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.ConsoleLogger;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Anything related only to this particular set of <code>*Cloud*</code> classes can be put in here.
 */
public class CloudAccounts
{
    public static final String CLOUD_LOG_FILENAME = "CloudAccounts.log";

    /**
     * log has no initializer, so the logger set here is kept when the later field declaration is
     * reached.
     */
    static
    {
        setLogger(new ConsoleLogger());
    }

    public static Logger log;

    public static void setLogger(Logger logger)
    {
        logger.setShowTime(true);
        logger.setTimeFormat(new SimpleDateFormat("[yyyy.MM.dd 'at' HH:mm:ss.SSS] "));

        String announce = "Starting Cloud Account logger: " + logger + '.';
        // On a switch, the old logger records the change before it is replaced, and the new
        // logger's first message names the old one.
        if (log != null)
        {
            log.out("Switching to logger: " + logger);
            announce += "\n (switched from " + log + ")";
        }

        CloudAccounts.log = logger;
        
        log.out(announce);
    }
    
    public static void initLogFolder(File folder)
    {
        FileAndConsoleLogger logger = new FileAndConsoleLogger(
                new File(folder, CLOUD_LOG_FILENAME), false);
        // With echo turned off, messages go only to the log file in the given folder.
        logger.setEchoToConsole(false);

        CloudAccounts.setLogger(logger);
    }
}
