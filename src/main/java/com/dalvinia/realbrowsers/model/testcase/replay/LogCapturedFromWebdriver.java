/*
 * Builds a text copy, headed by the log type, of the WebDriver log entries stamped at or after a
 * given time base, and stores its bytes in the inherited _content field.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;

public class LogCapturedFromWebdriver extends BrowserTestcaseLog
{
  private static final long serialVersionUID = 4060333708692213863L;

  
  public LogCapturedFromWebdriver(BrowserTestcaseReplayLogType log_type, LogEntries log_entries, long timebase)
  {
    super(log_type);
    
    StringBuilder sb = new StringBuilder();
    
    sb.append(log_type.toString());
    sb.append(" log (from WebDriver):");
    sb.append("\n");
    
    boolean empty = true;
    
    for (LogEntry log_entry : log_entries.getAll())
    {
      // Entries stamped before timebase are dropped, while one stamped exactly at timebase is
      // kept.
      if (log_entry.getTimestamp() >= timebase)
      {
        sb.append(log_entry.toString());
        sb.append("\n");
        
        empty = false;
      }
    }
    
    if (empty)
    {
      sb.append("(no entries in log)");
    }
    
    // getBytes() with no argument encodes using the platform default charset.
    _content = sb.toString().getBytes();
  }
}
