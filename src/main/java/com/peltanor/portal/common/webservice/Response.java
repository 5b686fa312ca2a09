package com.peltanor.portal.common.webservice;

/******************************************************************************
The class holds a response received from the portal: the HTTP status, the
content type and the content.

*******************************************************************************/

public class Response
{
	public int _status;
	public String _content_type;
	public byte[] _content;
}
