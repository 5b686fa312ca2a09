/*
 * Builds ILoadTestPrivileges views in two ways: one reads a given PrivilegeSet, where each feature
 * flag is true only if the named privilege is present; the other reads the shared DemoStatus,
 * where every feature and the user cap depend on whether any demo time remains. The demo view has
 * no backing license, so its getBackingPrivilegeSet returns null.
 */
package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

import java.util.Date;

public class LoadTestPrivileges
{
  public static ILoadTestPrivileges getLoadTestPrivileges(final PrivilegeSet set)
  {
    return new ILoadTestPrivileges()
    {
      @Override
      public boolean hasServerMonitoringSupport()
      {
	return set.getPrivilege("monitor") != null;
      }

      @Override
      public boolean hasRealBrowserSupport()
      {
	return set.getPrivilege("loadtestRB") != null;
      }

      @Override
      public boolean hasDynatraceSupport()
      {
	return set.getPrivilege("dynatrace") != null;
      }

      @Override
      public long getMaxUsers()
      {
	// No "loadtest" privilege means zero users are allowed.
	Privilege p = set.getPrivilege("loadtest");
	if(p == null)
	{
	  return 0L;
	}

	if(p.getQualifier("users") == null)
	{
	  // (1 << 30) - 1 is 1073741823, computed in int and widened to long, so a missing "users"
	  // qualifier yields that cap rather than zero.
	  return (1 << 30) - 1L; // no user qualifier: effectively unlimited
	}
	else
	{
	  return p.getQualifierInt("users");
	}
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
   * Each call goes through DemoStatus.waitForInstance(), so it may wait until the demo status
   * exists; the user cap is 50 while any demo time is left and 0 after.
   */
  public static ILoadTestPrivileges getDemoLoadTestPrivileges()
  {
    return new ILoadTestPrivileges()
    {
      @Override
      public boolean hasServerMonitoringSupport()
      {
	return DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining();
      }

      @Override
      public boolean hasRealBrowserSupport()
      {
	return DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining();
      }

      @Override
      public boolean hasDynatraceSupport()
      {
	return DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining();
      }

      @Override
      public long getMaxUsers()
      {
	return DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining() ? 50 : 0;
      }

      @Override
      public String getLicenseName()
      {
	return TextFactory.getText("Demo_License");
      }

      @Override
      public Date getExpirationDate()
      {
	return DemoStatus.waitForInstance().getTerminationDate();
      }

      @Override
      public PrivilegeSet getBackingPrivilegeSet()
      {
	return null;
      }
    };
  }
}
