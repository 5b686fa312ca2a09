/*
 * Holds the message text of an error the server sends back; the private no-argument constructor
 * lets a serializer create instances before setting the message.
 */
package com.peltanor.portal.common.webservice;

/******************************************************************************
The class holds errors returned from the server.

*******************************************************************************/

public class PortalServiceError
{
	private String _message;

	@SuppressWarnings("unused")
	private PortalServiceError()
	{
		// for serialization
	}
	
	public PortalServiceError(String message)
	{
		_message = message;
	}

	public String getMessage()
	{
		return _message;
	}

	public void setMessage(String message)
	{
		_message = message;
	}

}
