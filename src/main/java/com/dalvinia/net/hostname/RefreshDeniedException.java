/*
 * Thrown by HostnameRecord.refreshFrom when a changed address block may not be applied;
 * createError turns it into an error naming the host.
 */
package com.dalvinia.net.hostname;

public class RefreshDeniedException extends Exception
{
	public RefreshDeniedException()
	{
		super(com.aldelix.util.TextFactory.getText("RefreshDeniedException.message"));
	}
	
	public com.aldelix.util.Error createError(String hostname)
	{
		return new RefreshDeniedError(hostname, this);
	}
	
	private static final long serialVersionUID = 1L;
}
