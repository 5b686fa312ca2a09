package com.dalvinia.privilege;

import java.util.Date;

/**
 * What the current license allows functional (replay) tests. Made by FunctionalTestPrivileges.
 */
public interface IFunctionalTestPrivileges
{
	boolean hasTestSuitePrivilege();

	/**
	 * @return the most testcases a test suite may hold; null for no limit
	 */
	Integer getTestSuiteSizeLimit();

	Date getExpirationDate();

	/**
	 * @return the license the privileges come from; null without a license
	 */
	PrivilegeSet getBackingPrivilegeSet();
}
