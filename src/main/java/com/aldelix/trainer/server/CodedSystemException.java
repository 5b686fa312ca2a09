package com.aldelix.trainer.server;

import java.io.IOException;

/**
 * Indicates an {@link IOException} which is associated with  
 * a particular system-specific {@code ERROR_} code.  
 */
public class CodedSystemException extends IOException 
{
  /**
   * The possible system specific error code.
   * This code could be, for example, a WIN32 one.
   */
  public final int ERROR_CODE;
  
  public CodedSystemException(int code, String message)
  {
    // Leading and trailing whitespace is trimmed; a null message stays null.
    super(trimMessage(message));
    ERROR_CODE = code;
  }

  private static String trimMessage(String message)
  {
    if (message != null)
    {
      message = message.trim();
    }
    return message;
  }
  
  @Override
  public String toString() 
  {
    // The code is shown in decimal. For example, ERROR_INVALID_PARAMETER (0x57) appears as "Error
    // code=87".
    return super.toString() + " Error code=" + ERROR_CODE; //NON-NLS
  }
  
  public static final int ERROR_ACCESS_DENIED             = 0x5;
  public static final int ERROR_INVALID_HANDLE            = 0x6;
  public static final int ERROR_INVALID_PARAMETER         = 0x57;
  public static final int RPC_S_PROCNUM_OUT_OF_RANGE      = 1745;  ///< 0x6D1
  
  private static final long serialVersionUID = 5550794612159933017L;
}
