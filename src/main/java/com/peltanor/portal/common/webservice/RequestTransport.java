package com.peltanor.portal.common.webservice;

import java.io.IOException;

/******************************************************************************
The interface carries a request to the portal and brings back its response.

*******************************************************************************/

public interface RequestTransport
{
	Response sendRequest(Request request) throws IOException;
}
