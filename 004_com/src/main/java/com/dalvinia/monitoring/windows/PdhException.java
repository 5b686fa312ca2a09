/*
 * Carries a PDH return code in ERROR_CODE. When no message is given, findMessage looks one up in a
 * resource bundle named after this class, keyed by the code in lowercase hex, and leaves it null
 * if missing. toString always appends "Error code=0x…", and getDisplayMessage falls back to that
 * form when the message is null.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Windows PDH(Performance Data Handler) API exception wrapping one of the error
 * return codes returned by the API.
 * 
 */
public class PdhException extends PerformanceMonitorException 
{
 
  public PdhException(int rc, String message)
  {
    super(findMessage(message, rc));
    ERROR_CODE = rc;
  }
  
  public PdhException(int rc, String message, Throwable cause)
  {
    super(findMessage(message, rc), cause);
    ERROR_CODE = rc;
  }
  
  private static String findMessage(String message, int error_code)
  {
    if (message == null)
    {
      try
      {
        // Example: code 0xc0000bb8 gives key "c0000bb8". Integer.toHexString prints negative codes
        // as eight unsigned hex digits.
        message = 
          ResourceBundle.getBundle(PdhException.class.getName()).getString(Integer.toHexString(error_code));
      }
      catch(MissingResourceException mre) {}
    }
    else
      message = message.trim();
    return message;
  }
  
  @Override
  public String toString()
  {
    return super.toString() + ", " + errorCodeMessage();
  }
  
  public String getDisplayMessage()
  {
    String msg = getMessage();
    if (msg == null)
      msg = errorCodeMessage();
    return msg;
  }

  private String errorCodeMessage()
  {
    // Uses the same lowercase hex digits as the bundle key.
    return "Error code=0x" + Integer.toHexString(ERROR_CODE);
  }
  

  public final int ERROR_CODE;
  private static final long serialVersionUID = 2392037929603493847L;
  
  public static final int PDH_CSTATUS_NO_OBJECT   = 0xc0000bb8;
  public static final int PDH_CSTATUS_NO_COUNTER  = 0xc0000bb9;
  public static final int PDH_NO_DATA             = 0x800007d5;
  
}
