/*
 * Holds one shared logger created with the file name CloudAccounts.log; when the class loads, it
 * is set to stamp each entry with the date and the time to the millisecond.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.Logger;

import java.text.SimpleDateFormat;

/**
 * Declares the log object used for cloud accounts.
 */
public class CloudAccounts {

  public final static String CLOUD_LOG_FILENAME = "CloudAccounts.log";
  public static Logger log = new FileAndConsoleLogger(CLOUD_LOG_FILENAME, false);

  static {
    log.setShowTime(true);
    log.setTimeFormat(new SimpleDateFormat("[yyyy.MM.dd 'at' HH:mm:ss.SSS] "));
  }

}
