package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.dalvinia.net.http.auth.Identity;

/**
 * An authentication wizard page on which the user enters the identity the test case is to use.
 */
public interface IdentityPage
{
	/**
	 * @return the identity built from the page's entries
	 */
	public Identity createIdentity();
}
