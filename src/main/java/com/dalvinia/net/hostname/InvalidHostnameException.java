/*
 * Unchecked exception whose message is the rejected hostname itself.
 */
package com.dalvinia.net.hostname;

public class InvalidHostnameException extends IllegalArgumentException
{
	public InvalidHostnameException(String host)
	{
		super(host);
	}
	
	private static final long serialVersionUID = 1L;
}
