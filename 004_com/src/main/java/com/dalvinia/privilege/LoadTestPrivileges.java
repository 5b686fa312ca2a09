package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

import java.util.Date;

/**
 * Wraps a PrivilegeSet in order to return Load Test specific privileges / info.
 *
 */
public class LoadTestPrivileges
{

  /**
   * The returned view caches nothing. Each method queries the wrapped set when it is called.
   */
  public static ILoadTestPrivileges getLoadTestPrivileges(final PrivilegeSet set)
  {
    return new ILoadTestPrivileges() {
      @Override
      public boolean hasServerMonitoringSupport()
      {
        // The presence of privilege implies server monitoring support
        return set.getPrivilege("monitor") != null;
      }

      @Override
      public boolean hasRealBrowserSupport()
      {
        // Having the privilege at all enables the feature. Its qualifiers are not examined.
        return set.getPrivilege("loadtestRB") != null;
      }

      @Override
      public boolean hasDynatraceSupport()
      {
        return set.getPrivilege("dynatrace") != null;
      }

      // Returns 0 without a loadtest privilege, 1073741823 when the privilege has no users
      // qualifier, and otherwise the qualifier's integer value.
      @Override
      public long getMaxUsers()
      {
        // Get privilege for a General (HTTP/S) Load Test
        Privilege p = set.getPrivilege("loadtest");

        // No privilege
        if (p == null)
          return 0;

        // If qualifier is null, no upper limit to number of users, so use
        // a large fixed value instead of -1, leaving nothing for
        // consuming tools to interpret.
        if (p.getQualifier("users") == null)
          return 1073741823L;

        // return the limit the key specifies
        return p.getQualifierInt("users");
      }

      @Override
      public String getLicenseName()
      {
        return set.getSerial();
      }

      @Override
      public Date getExpirationDate()
      {
        return set.getExpiration();
      }

      @Override
      public PrivilegeSet getBackingPrivilegeSet()
      {
        return set;
      }
    };
  }

  /**
   * With no license key present, we'll just use some default values. The
   * expiration date is <code>null</code> and there is no backing privilege set.
   *
   * @return default load test privileges
   */
  public static ILoadTestPrivileges getDemoLoadTestPrivileges()
  {
    // Demo mode allows real browser tests and the same uncapped user count as an unlimited
    // license, but no monitoring or Dynatrace support. Callers must handle the null expiration
    // date and the null backing set.
    return new ILoadTestPrivileges() {
      @Override
      public boolean hasServerMonitoringSupport()
      {
        return false;
      }

      @Override
      public boolean hasRealBrowserSupport()
      {
        return true;
      }

      @Override
      public boolean hasDynatraceSupport()
      {
        return false;
      }

      @Override
      public long getMaxUsers()
      {
        return 1073741823L;
      }

      @Override
      public String getLicenseName()
      {
        // The name is localized text, not a license serial.
        return TextFactory.getText("Free_Edition");
      }

      @Override
      public Date getExpirationDate()
      {
        return null;
      }

      @Override
      public PrivilegeSet getBackingPrivilegeSet()
      {
        return null;
      }
    };
  }
}
