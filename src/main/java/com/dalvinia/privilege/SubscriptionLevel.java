/*
 * Defines a fixed set of subscription tiers, each holding five numbers set once by its constructor
 * and read back through plain getters, plus a display name looked up as text keyed by the
 * constant's name.
 */
package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

public enum SubscriptionLevel
{
	/**
	 * Arguments, in order: maximum URLs, hostnames, simple-test users, complex-test users, then
	 * price; each tier listed raises every number over the one before it.
	 */
	FREE(10, 1, 500, 100, 0),
	BASIC(20, 2, 2500, 500, 100),
	DEVELOPER(50, 5, 10000, 1000, 200),
	ADVANCED(100, 10, 25000, 5000, 800),
	PRO(1000, 100, 250000, 10000, 1400),
	ENTERPRISE(10000, 1000, 1000000, 100000, 2500);

	private SubscriptionLevel(int maximumNumberOfUrls,
							  int maximumNumerOfHostnames,
							  int maximumNumberOfClientSims,
							  int maximumNumberOfComplexTestUsers,
							  int price)
	{
		_max_urls = maximumNumberOfUrls;
		_max_hosts = maximumNumerOfHostnames;
		_max_users_simple_test = maximumNumberOfClientSims;
		_max_users_complex_test = maximumNumberOfComplexTestUsers;
		_price = price;
	}//SubscriptionLevel()

	public int getMaxUrls()
	{
		return _max_urls;
	}//getMaxUrls()

	public int getMaxHostnames()
	{
		return _max_hosts;
	}//getMaxHostNames()

	public int getMaxUsersSimpleTest()
	{
		return _max_users_simple_test;
	}//getMaxUsersSimpleTest()

	public int getMaxUsersComplexTest()
	{
		return _max_users_complex_test;
	}//getMaxUsersComplexTest()

	public int getPrice()
	{
		return _price;
	}//getPrice()

	/**
	 * @return The localized display name of this subscription level.
	 */
	public String getDisplayName()
	{
		// The lookup key is built from the constant name, so PRO reads "SupportType.PRO"; renaming
		// a constant changes its key.
		return(TextFactory.getText("SupportType." + name()));
	}//getDisplayName()

	private int _max_urls = 0;
	private int _max_hosts = 0;
	private int _max_users_simple_test = 0;
	private int _max_users_complex_test = 0;
	private int _price = 0;
}//enum SubscriptionLevel
