package com.dalvinia.privilege;

import java.util.Date;

/**
 * What the current license allows a load test. Made by LoadTestPrivileges.
 */
public interface ILoadTestPrivileges
{
	boolean hasServerMonitoringSupport();

	boolean hasRealBrowserSupport();

	boolean hasDynatraceSupport();

	long getMaxUsers();

	String getLicenseName();

	/**
	 * @return the expiration date; null when there is none
	 */
	Date getExpirationDate();

	/**
	 * @return the license the privileges come from; null without a license
	 */
	PrivilegeSet getBackingPrivilegeSet();
}
