/*
 * Pairs a server-monitor limit check outcome with the limit that applied, and turns a failed
 * outcome into a localized message that includes that limit.
 */
package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

public final class ServerMonitorLimitResult
{
  public static enum Code
  {
    OK,
    FAILED_DEMO,
    FAILED_LICENSE,
  }

  public ServerMonitorLimitResult(Code result, int actual_limit)
  {
    _result = result;
    _actual_limit = actual_limit;
  }

  public Code getResult()
  {
    return _result;
  }

  /**
   * Returns null for OK; each failure code picks its own text key and gets the stored limit as its
   * argument.
   */
  public String getMessage()
  {
    if(_result == Code.FAILED_LICENSE)
    {
      return TextFactory.getText("license-constraint.too_many_servers_for_license", new Object[] { _actual_limit });
    }
    else if(_result == Code.FAILED_DEMO)
    {
      return TextFactory.getText("license-constraint.too_many_servers_for_demo", new Object[] { _actual_limit });
    }

    return null;
  }

  private final Code _result;
  private final int _actual_limit;
}
