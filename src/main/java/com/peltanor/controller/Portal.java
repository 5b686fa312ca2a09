package com.peltanor.controller;

import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.webservice.JavaHttpTransport;
import com.peltanor.portal.common.webservice.RemoteClientProxy;

import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Connects the controller to the portal web service. The portal is found at the return address
 * of the controller configuration, the endpoint that gets the feedback of a running test.
 */
public class Portal
{
    public static PortalServiceDatabase createConnection(ControllerConfiguration config) throws MalformedURLException
    {
        URL url = new URL(config.getReturnAddress());
        return (PortalServiceDatabase) Proxy.newProxyInstance(PortalServiceDatabase.class.getClassLoader(),
                new Class<?>[] { PortalServiceDatabase.class }, new RemoteClientProxy(new JavaHttpTransport(url)));
    }
}
