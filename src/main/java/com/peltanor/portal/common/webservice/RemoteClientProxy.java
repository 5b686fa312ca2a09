/*
 * Turns each call on a dynamic proxy into a JSON-encoded MethodCall, sends it through the
 * RequestTransport given at construction, and decodes the reply by its content type. A
 * Java-serialized body is read through a class filter built from the method's return type. An
 * "application/message" body holds a PortalServiceError. Any other body is read as JSON of the
 * method's generic return type. Transport failures and service errors reach the caller as
 * ClientException.
 */
package com.peltanor.portal.common.webservice;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/****************************************************************************
The class is an invocation handler that marshalls client side request to the
server and unmarshalls server responses to the client.

*****************************************************************************/

public class RemoteClientProxy implements InvocationHandler
{
    private RequestTransport _transport;

    public RemoteClientProxy(RequestTransport transport)
    {
        _transport = transport;
    }

    /**
     * Read once when the class loads. When true, the request body and any non-empty response body
     * are logged.
     */
    public static boolean _debug_content = DebugProperties.getDebugState("RemoteClientProxy.content");

    /**
     * Array dimensions are stripped so that the element class is allowed. For example, String[][]
     * yields "java.lang.String;" ahead of the package list, while int[] adds nothing. Patterns are
     * matched left to right, and the final "!*" rejects any class that no earlier pattern
     * accepted.
     */
    private static String serializedFilterPattern(Method method)
    {
        Class<?> type = method.getReturnType();
        while (type.isArray())
            type = type.getComponentType();
        String declared = type.isPrimitive() ? "" : type.getName() + ";";
        return declared + "java.lang.*;java.util.*;java.math.*;java.time.*;com.peltanor.**;!*";
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] method_args) throws Throwable
    {
    	// Answered locally so that printing the proxy makes no remote call. Every other method,
    	// including equals and hashCode, is sent to the server.
    	if (method.getName().equals("toString"))
    	{
    		return "RemoteClientProxy, transport = " + _transport;
    	}
    	
        MethodCall message = new MethodCall(MethodCall.TARGET_PORTAL_SERVICE,
        	method.getName(), method_args);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectMapper mapper = new ObjectMapper();
        // With this off, response fields that the client classes lack are ignored rather than
        // failing the decode.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.writeValue(baos, message);
        Request request = new Request();
        request._content = baos.toByteArray();
        request._content_type = "text/json";

        if (_debug_content)
        {
            Debug.log.out("RemoteClientProxy.invoke() - request content: \n" +
            	new String(request._content));
        }

        Response response;

        try
        {
            // Only an IOException is wrapped here. Any other exception from the transport
            // propagates unchanged.
            response = _transport.sendRequest(request);
        }
        catch (IOException e)
        {
            System.out.println("RemoteClientProxy.invoke()");
            e.printStackTrace();
            throw new ClientException("Unable to communicate with the Web Performance Portal", e);
        }

        // An empty body or the JSON literal null is taken as a void or null result.
        if (response._content == null || response._content.length == 0 ||
        		"null".equals(new String(response._content)))
        {
        	// successful return with no value
        	return null;
        }
        else if (_debug_content)
        {
            Debug.log.out("RemoteClientProxy.invoke() - response content: \n" +
                	new String(response._content));
        }

        if (response._content_type.equals("application/serialized")) // Java-serialized return value
        {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(response._content));
            // The filter is set before readObject, so disallowed classes are rejected while the
            // stream is read.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(serializedFilterPattern(method)));
            Object value = ois.readObject();
            ois.close();
            return value;
        }
        else if (response._content_type.equals("application/message")) // used to communicate service errors
        {
        	PortalServiceError service_error;
        	try
        	{
        		service_error = mapper.readValue(response._content, PortalServiceError.class);
        	}
        	catch (IOException e)
        	{
            	e.printStackTrace();
                Debug.log.out("RemoteClientProxy.invoke() - request content: \n" + new String(request._content));
                Debug.log.out("RemoteClientProxy.invoke() - response content: \n" + new String(response._content));
            	throw new ClientException("Unexpected error occurred.");
        	}
        	// Reached on every successfully parsed service error, so this content type never
        	// produces a return value.
        	throw new ClientException(service_error.getMessage());
        }
        else
        {
        	try
        	{
        		// The generic type is used so that, for example, a List of portal objects decodes
        		// to those objects and not to maps.
        		return mapper.readValue(response._content, mapper.getTypeFactory().constructType(method.getGenericReturnType()));
        	}
        	catch (Exception e)
        	{
               	// A body that does not fit the return type is retried as a service error. If that
               	// parse also fails, a generic message is thrown.
               	PortalServiceError service_error;
               	try
               	{
               		service_error = mapper.readValue(response._content, PortalServiceError.class);
               	}
               	catch (IOException ee)
               	{
	               	ee.printStackTrace();
                	e.printStackTrace();
                    Debug.log.out("RemoteClientProxy.invoke() - request content: \n" + new String(request._content));
                    Debug.log.out("RemoteClientProxy.invoke() - response content: \n" + new String(response._content));
                	throw new ClientException("Unexpected error occurred.");
               	}
               	throw new ClientException(service_error.getMessage());
        	}
        }
    }
}
