package com.peltanor.portal.common.webservice;

/******************************************************************************
The class holds a request sent to the portal: its content, the content type and
the URL it was sent to (set by the transport).

*******************************************************************************/

public class Request
{
	public String _url;
	public String _content_type;
	public byte[] _content;
}
