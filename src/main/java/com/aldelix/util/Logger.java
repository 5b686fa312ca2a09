/*
 * Declares the logging operations behind Debug.log, which starts as a FileAndConsoleLogger writing
 * to a file and optionally echoing to the console; Debug.setLogger can swap in any other
 * implementation.
 */
package com.aldelix.util;

import java.io.File;
import java.text.DateFormat;
import java.util.TimeZone;

public interface Logger
{
   public static final String DEFAULT_CHARSET = "UTF8";

   public void out(String message);

   public void out(String message, Throwable e);

   public void out(Error error);

   public void outNoLF(String message);

   /**
    * In FileAndConsoleLogger the content is written as is, without a time prefix or console echo.
    */
   public void writeToLog(CharSequence content);

   public void importTextFile(File file);

   public void identifyThread(Object producer);

   public void dumpThreads();

   public void dumpContent(String intro, Object content);

   public void setTimeZone(TimeZone timezone);

   public void setEchoToConsole(boolean state);

   public void setShowTime(boolean value);

   public void setTimeFormat(DateFormat time_format);

   public void addDebugListener(DebugListener listener);

   public void removeDebugListener(DebugListener dbl);

}
