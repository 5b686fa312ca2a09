package com.peltanor.portal.common.webservice;

/******************************************************************************
The class is thrown to inform the client about errors.

*******************************************************************************/

public class ClientException extends RuntimeException
{
	private static final long serialVersionUID = 535089665986108584L;

	public ClientException(String message)
	{
		super(message);
	}

	public ClientException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
}
