package com.peltanor.portal.common.webservice;

/******************************************************************************
Marks an interface whose methods are called remotely on the portal: a client
gets a java.lang.reflect.Proxy of it whose RemoteClientProxy sends each call
through a RequestTransport (see RemoteClientProxy).

*******************************************************************************/

public interface PortalRemoteInterface
{
}
