package com.peltanor.wptwebservice;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Jetty handler for serving the interactive dashboard.
 *
 * This handler serves static files of the dashboard web application from a
 * resource directory.
 *
 * The dashboard is accessible at: http://localhost:{port}/dashboard/
 *
 * Features:
 * - Serves static HTML, JS, CSS, and asset files
 * - Supports client-side routing (single-page application)
 * - Falls back to index.html for undefined routes
 * - Sets appropriate MIME types for different file extensions
 * - Implements caching headers for static assets
 * - Security: Prevents directory traversal attacks
 *
 * Architecture:
 * - Singleton pattern for centralized dashboard handling
 * - Integrates with embedded WebServiceHub
 * - Uses standard Java File API for local filesystem access
 */
public class DashboardHandler extends AbstractHandler
{
    private File _resourceDir;
    private static DashboardHandler INSTANCE;

    /**
     * Get the singleton instance of DashboardHandler
     *
     * @return DashboardHandler instance, or null if not initialized or resource
     *         directory doesn't exist
     */
    public static DashboardHandler getInstance()
    {
        // If instance exists but resource directory not found, return null
        if (INSTANCE != null && !INSTANCE._resourceDir.exists())
        {
            Debug.log.out("DashboardHandler: Resource directory no longer exists, resetting instance");
            INSTANCE = null;
        }
        return INSTANCE;
    }

    /**
     * Initialize the DashboardHandler with the path to the dashboard resources
     *
     * @param resourceDir Directory containing the compiled dashboard application
     */
    public static void initialize(File resourceDir)
    {
        if (INSTANCE == null || !INSTANCE._resourceDir.exists())
        {
            INSTANCE = new DashboardHandler(resourceDir);
            Debug.log.out("DashboardHandler: Initialized with resources at " +
                         resourceDir.getAbsolutePath());
        }
    }

    /**
     * Register this handler with the WebServiceHub
     * Does nothing unless both the handler and the WebServiceHub are available
     */
    public static void register()
    {
        if (INSTANCE != null)
        {
            WebServiceHub hub = WebServiceHub.getInstance();
            if (hub != null)
            {
                hub.addHandler(INSTANCE);
                Debug.log.out("DashboardHandler: Registered with WebServiceHub");
            }
        }
    }

    /**
     * Get the dashboard URL for opening in browser
     *
     * @return URL string (e.g., "http://localhost:{port}/dashboard/"), or null if
     *         the WebServiceHub is not available
     */
    public static String getDashboardUrl()
    {
        WebServiceHub hub = WebServiceHub.getInstance();
        if (hub != null)
        {
            return String.format("http://localhost:%d/dashboard/", hub.getPort());
        }
        return null;
    }

    /**
     * Private constructor - use initialize() instead
     */
    private DashboardHandler(File resourceDir)
    {
        _resourceDir = resourceDir;
    }

    /**
     * Handle HTTP requests for the dashboard
     */
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
                      HttpServletResponse response) throws IOException, ServletException
    {
        // Only handle requests under /dashboard path
        if (!target.startsWith("/dashboard"))
        {
            return;
        }

        // Strip /dashboard prefix and normalize path
        String path = target.substring("/dashboard".length());

        // Without the closing slash the page's dashboard.js would be looked for outside /dashboard/
        if (path.isEmpty())
        {
            response.sendRedirect("/dashboard/" + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
            baseRequest.setHandled(true);
            return;
        }

        // Default to index.html for root
        if (path.equals("/"))
        {
            path = "/index.html";
        }

        // Security: Prevent directory traversal attacks
        if (path.contains(".."))
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            baseRequest.setHandled(true);
            return;
        }

        // Construct file path
        File file = new File(_resourceDir, path.substring(1)); // Remove leading slash

        // If file doesn't exist, serve index.html for client-side routing
        if (!file.exists() || file.isDirectory())
        {
            // Check if this looks like an asset request (has an extension)
            if (path.contains("."))
            {
                // Asset file not found
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                baseRequest.setHandled(true);
                return;
            }

            // Serve index.html for client-side routing
            file = new File(_resourceDir, "index.html");
        }

        if (!file.exists())
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            baseRequest.setHandled(true);
            return;
        }

        // Set appropriate content type
        response.setContentType(getContentType(file.getName()));

        // Set caching headers
        if (path.startsWith("/assets/") || path.startsWith("/static/"))
        {
            // Cache static assets for 1 year
            response.setHeader("Cache-Control",
                             "public, max-age=31536000");
        }
        else
        {
            // Don't cache other files
            response.setHeader("Cache-Control",
                             "no-cache");
        }

        // Stream file content to response
        response.setStatus(HttpServletResponse.SC_OK);

        try (InputStream is = new FileInputStream(file);
             OutputStream os = response.getOutputStream())
        {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, bytesRead);
            }
        }

        baseRequest.setHandled(true);
    }

    /**
     * Determine content type based on file extension
     *
     * @param filename Name of file including extension
     * @return MIME type string
     */
    private String getContentType(String filename)
    {
        String lower = filename.toLowerCase();

        if (lower.endsWith(".html"))
            return "text/html; charset=utf-8";
        if (lower.endsWith(".js"))
            return "application/javascript; charset=utf-8";
        if (lower.endsWith(".css"))
            return "text/css; charset=utf-8";
        if (lower.endsWith(".json"))
            return "application/json; charset=utf-8";
        if (lower.endsWith(".png"))
            return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
            return "image/jpeg";
        if (lower.endsWith(".svg"))
            return "image/svg+xml";
        if (lower.endsWith(".ico"))
            return "image/x-icon";
        if (lower.endsWith(".woff"))
            return "font/woff";
        if (lower.endsWith(".woff2"))
            return "font/woff2";
        if (lower.endsWith(".ttf"))
            return "font/ttf";

        // Default binary type
        return "application/octet-stream";
    }
}
