package com.peltanor.wptwebservice;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportManager;

import java.io.IOException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Serves the reports of the ReportManager over http. The report links are built from
 * ReportManager.getBaseURL(), which points at this hub's port on localhost; requests for the
 * "action" and "resource" paths under it are passed to ReportManager.service with the path
 * segments and the query parameters, and its answer is written back with its content type.
 */
public class ReportHandler extends AbstractHandler
{
    public ReportHandler()
    {
        ReportManager.setBaseURL("http://localhost:" + SystemProperties.getInstance().getWebControllerUiPort() + "/");
        _prefix = URI.create(ReportManager.getBaseURL()).getPath();
    }

    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        if (!target.startsWith(_prefix))
            return;
        String[] path_elements = target.substring(_prefix.length()).split("/", 2);
        if (!path_elements[0].equals("action") && !path_elements[0].equals("resource"))
            return;

        Properties params = new Properties();
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); )
        {
            String name = names.nextElement();
            params.setProperty(name, request.getParameter(name));
        }

        ReportDispatchResult result = ReportManager.getInstance().service(path_elements, params);
        try
        {
            response.setContentType(result.getContentType());
            response.setStatus(HttpServletResponse.SC_OK);
            result.writeContent(response.getOutputStream());
        }
        catch (Exception e)
        {
            Debug.log.out("ReportHandler.handle() - unable to write " + target, e);
            if (!response.isCommitted())
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        baseRequest.setHandled(true);
    }

    private final String _prefix;
}
