/*
 * Carries one flag fixed at construction; the shared default sets it to false.
 */
package com.dalvinia.net.hostname;

public class RefreshMode
{
	public RefreshMode(boolean propogate_failure)
	{
		_reuse_expired_on_failure = propogate_failure;
	}

	final boolean _reuse_expired_on_failure;

	public static final RefreshMode DEFAULT_REFRESH_MODE = new RefreshMode(false);
}
