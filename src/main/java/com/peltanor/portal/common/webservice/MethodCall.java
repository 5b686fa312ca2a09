/*
 * Carries a method invocation to the server as a target name, a method name and an argument array,
 * and prints it as target.method(args) for messages.
 */
package com.peltanor.portal.common.webservice;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/******************************************************************************
The class is a message through which clients invoke methods on the server

*******************************************************************************/

public class MethodCall
{
	public String _target;
	public String _method_name;
	@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, include=JsonTypeInfo.As.PROPERTY, property="@class") 
	public Object [] _parameters;
	
	public static final String TARGET_PORTAL_SERVICE = "portal_service";
	
	public MethodCall()
	{
		// needed for deserialization
	}

	public MethodCall(String target, String method_name, Object[] parameters)
	{
		_target = target;
		_method_name = method_name;
		_parameters = parameters;
	}

	@Override
	public String toString()
	{
		StringBuilder message = new StringBuilder();
		message.append(_target);
		message.append(".");
		message.append(_method_name);
		message.append("(");
		boolean first = true;
		// Arguments are joined with commas, e.g. portal_service.getRevision(42); null parameters
		// print as empty parentheses.
		if (_parameters != null)
		{
			for (int i = 0; i < _parameters.length; i++)
			{
				if (!first) message.append(", ");
				first = false;
				message.append(_parameters[i]);
			}
		}
		message.append(")");
		return message.toString();
	}
}
