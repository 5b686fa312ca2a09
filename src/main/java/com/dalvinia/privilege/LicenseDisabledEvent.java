package com.dalvinia.privilege;

import com.aldelix.util.DebugProperties;

/**
 * Notification that something about a disabled license should
 * be reported to the user.
 *
 */

public class LicenseDisabledEvent
{
  /**
   * Signal that a license has been disabled.
   *
   *
   * @param message describing the disablement
   * @param set the license that was disabled
   * @param ex an exception with stack trace identifying location of disablement
   */

  public LicenseDisabledEvent(String message, PrivilegeSet set, Exception ex)
  {
    // A null set throws NullPointerException. The event may only describe a license that is
    // already disabled.
    if(set.isEnabled())
    {
      throw new IllegalStateException("PrivilegeSet has not been disabled");
    }

    _message = message;
    _license = set;

    // A stack trace is kept only when the debug flag is on. If no exception is given, a new one
    // records where this event was created.
    if(DEBUG_LOG_STACK_TRACES)
    {
      if(ex == null)
      {
	ex = new Exception();
      }

      setStackTrace(ex);
    }
  }

  /**
   * Message describing the disablement
   *
   * @return message describing the license disablement
   */

  public String getMessage()
  {
    return _message;
  }

  /**
   * The disabled license
   *
   * @return disabled license
   */

  public PrivilegeSet getPrivilegeSet()
  {
    return _license;
  }

  /**
   * Null unless the debug flag was on at construction or setStackTrace was called.
   */
  public synchronized Throwable getStackTrace()
  {
    return _stacktrace;
  }

  public synchronized void setStackTrace(Throwable t)
  {
    _stacktrace = t;
  }

  private final String _message;
  private final PrivilegeSet _license;
  private Throwable _stacktrace = null;

  public static boolean DEBUG_LOG_STACK_TRACES = DebugProperties.getDebugState("PrivilegeManager.logLicenseCancellations");
}
