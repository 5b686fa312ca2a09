package com.dalvinia.privilege;

import java.util.Date;

/**
 * <p> This class collects the methods from IFunctionalTestPrivileges and 
 * 		returns an implementation from them. IFunctionalTestPrivileges should 
 * 		not have public API besides this, to prevent client code from depending
 * 		on it.
 */
public class FunctionalTestPrivileges
{
	/**
	 * Each method reads set when called. A null set makes every method except
	 * getBackingPrivilegeSet throw NullPointerException.
	 */
	public static IFunctionalTestPrivileges getFunctionalTestPrivileges(final PrivilegeSet set)
	{
		return new IFunctionalTestPrivileges()
		{
			@Override
			public boolean hasTestSuitePrivilege()
			{
				Privilege p = set.getPrivilege("testsuite");
				if(p != null)
				{
					return true;
				}
				return false;
			}

			@Override
			public Integer getTestSuiteSizeLimit()
			{
				// Without the testsuite privilege the limit is 10. With it, null is returned
				// instead of a number.
				if(set.getPrivilege("testsuite") == null)
				{
					return 10;
				}
				return null;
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
	
	public static IFunctionalTestPrivileges getDemoFunctionalTestPrivileges()
	{
		return new IFunctionalTestPrivileges()
		{
			@Override
			public boolean hasTestSuitePrivilege()
			{
				// Each call may block up to 30 seconds on the demo status lookup.
				return DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining();
			}

			@Override
			public Integer getTestSuiteSizeLimit()
			{
				return 10;
			}

			@Override
			public Date getExpirationDate()
			{
				return DemoStatus.waitForInstance().getTerminationDate();
			}

			@Override
			public PrivilegeSet getBackingPrivilegeSet()
			{
				// Demo privileges have no backing set, so callers must handle null.
				return null;
			}
		};
	}
}
