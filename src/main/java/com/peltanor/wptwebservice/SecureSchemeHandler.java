/*
 * When the security configuration requires SSL, redirects plain-HTTP requests to the same host,
 * path and query on the configured secure port. Secure requests, and all requests when SSL is not
 * required, are left unhandled for later handlers. With no secure port in the connector's
 * HttpConfiguration, it answers 403 instead.
 */
package com.peltanor.wptwebservice;

import com.peltanor.controller.client.SecurityConfiguration;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.URIUtil;

public class SecureSchemeHandler
extends AbstractHandler
{
	/*---------------------*\
	|*  Public Operations  *|
	\*---------------------*/

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// Returning without setHandled lets the request go on to the next handler.
		if (SecurityConfiguration.getInstance().requireSSL() == false)
			return;

		// This is the configuration of the connector the request arrived on; the hub sets a secure
		// port on both of its connectors.
		HttpConfiguration http_config = HttpChannel.getCurrentHttpChannel().getHttpConfiguration();

		if (baseRequest.isSecure())
		{
			return;
		}

		if (http_config.getSecurePort() > 0)
		{
			// A secure port is configured....set the redirect URL & adhere the http spec with a minimal response...
			String scheme = http_config.getSecureScheme();
			int port = http_config.getSecurePort();
			String url = URIUtil.newURI (scheme, baseRequest.getServerName(), port, baseRequest.getRequestURI(), baseRequest.getQueryString());

			response.setContentLength(0);
			response.sendRedirect(url);
		}
		else
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "A secure port# is not provided in the HttpConfiguration. Cannot redirect.");
		}

		// Both the redirect and the 403 end handling here.
		baseRequest.setHandled(true);
	}
}
