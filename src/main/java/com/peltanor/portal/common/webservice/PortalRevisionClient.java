package com.peltanor.portal.common.webservice;

import java.lang.reflect.Proxy;

/******************************************************************************
The class creates clients of the portal's revision service: each call on the
returned object is sent to the portal through the given transport.

*******************************************************************************/

public class PortalRevisionClient
{
	public static PortalRevisionService create(RequestTransport transport)
	{
		return (PortalRevisionService) Proxy.newProxyInstance(PortalRevisionService.class.getClassLoader(),
			new Class<?>[] { PortalRevisionService.class }, new RemoteClientProxy(transport));
	}
}
