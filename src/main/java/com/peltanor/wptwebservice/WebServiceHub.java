/*
 * Runs an embedded Jetty server that hosts the controller's endpoints on one plain HTTP port and
 * one TLS port, both read from system properties. The flags passed to start decide which handlers
 * go into a shared handler collection: a ping responder and a redirect context are always added,
 * then reports, real-browser integration, the Jersey controller service and a static web UI as
 * requested. A single instance is built by the first start call, and the constructor assembles the
 * handlers before adding the connectors and starting the server. waitForFullLoad then polls the
 * controller service's ping route until it answers, and addHandler can extend the running
 * collection.
 */
package com.peltanor.wptwebservice;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.peltanor.controller.service.ControllerService;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.trainer.playback.SSLContextFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class WebServiceHub
{

    /**
     * Returns null until start has been called.
     */
    public static WebServiceHub getInstance()
    {
        return INSTANCE;
    }


    /**
     * Same as the four-argument start with no web UI folder, so no controllerUI context is served.
     */
    public static void start(boolean reports, boolean real_browser_integration, boolean web_services)
    {
        start(reports, real_browser_integration, web_services, null);
    }


    public static void start(boolean reports, boolean real_browser_integration, boolean web_services,
                             File web_ui_folder)
    {
        // Only the first call builds anything; later calls return without effect, even with
        // different flags.
        if (INSTANCE == null)
        {
            // The constructor starts the server itself and logs instead of throwing on failure, so
            // INSTANCE is set even if the server never came up.
            INSTANCE = new WebServiceHub(reports, real_browser_integration, web_services, web_ui_folder);
            if (reports)
            {
                // the dashboard of the load-test result in hand (config/dashboard) and the metrics it reads
                DashboardHandler.initialize(new File(SystemProperties.getConfigFileLocation("dashboard")));
                DashboardHandler.register();
                EmbeddedMetricsHandler.initialize();
                EmbeddedMetricsHandler.register();
            }
        }
    }


    // Pings the controller service until it answers "pong" or 60 seconds have passed
    public void waitForFullLoad()
    {
        // Once a pong has been seen, later calls return at once.
        if (_full_load_confirmed)
            return;

        long start_time = System.currentTimeMillis();
        while (System.currentTimeMillis() < (start_time + 60000))
        {
            // Each attempt builds a fresh client with the Jackson provider so the JSON body can be
            // read into a map; the finally block closes it whether or not the attempt succeeds.
            org.glassfish.jersey.client.ClientConfig clientConfig =
                    new org.glassfish.jersey.client.ClientConfig(com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider.class);
            Client client = ClientBuilder.newClient(clientConfig);
            // Bit of a hack - if we can't turn the response back into a reasonable
            // map, we should just fall through and try another ping
            try
            {
                WebTarget target = client.target(getControllerServiceURL("localhost", "ping"));
                Response response = target.request(MediaType.APPLICATION_JSON_TYPE).get();
                if (_debug_setup)Debug.log.out(new StringBuilder("WebServiceHub.waitForFullLoad() - ping response:\n")
                                                    .append(response.toString()).toString());
                // If the body is not a JSON object, readEntity throws and the catch below turns
                // that into another attempt.
                HashMap returned = response.readEntity(HashMap.class);

                // The constant goes first so a missing "response" key compares as false; a null
                // map throws here and is likewise retried.
                if ("pong".equals(returned.get("response")))
                {
                    if (_debug_setup)Debug.log.out("WebServiceHub.waitForFullLoad(): ping successful...WebServiceHub is ready.");
                    _full_load_confirmed = true;
                    return;
                }
            } catch (Exception e) { /* Do nothing - just fall thru */ }
            finally
            {
                client.close();
            }
        }

        // Reached only on timeout; the flag stays false, so a later call waits up to 60 seconds
        // again.
        Debug.log.out("WebServiceHub.waitForFullLoad(): ping check failed. Gave up after 60 seconds :(");
    }


    /**
     * Instance field initializers run before this body, so _port and _secure_port are already set
     * when the connectors and the recorder URL use them.
     */
    public WebServiceHub(boolean reports, boolean real_browser_integration, boolean web_services,
                         File web_ui_folder)
    {
        try
        {
            ContextHandler secure_redirect_handler = new ContextHandler();
            // This context shares the /controller path with the Jersey context added later, and
            // sits ahead of it in the collection.
            secure_redirect_handler.setContextPath("/controller");
            secure_redirect_handler.setHandler(new SecureSchemeHandler());
            _handlers.addHandler(secure_redirect_handler);

            // This handler only returns a pong response to 'ping' requests
            _handlers.addHandler(new PingHandler());

            // Register a handler for report requests
            if (reports)
            {
                _handlers.addHandler(new ReportHandler());
            }

            if (real_browser_integration)
            {
                ContextHandler rbi_context = new ContextHandler();
                // A root context path means every request target reaches the integration handler.
                rbi_context.setContextPath("/");

                // Set max post size to 20 MB
                int max_form_size = 1024 * 1024 * 20;
                // 1024 * 1024 * 20 = 20,971,520 bytes is the most form content this context
                // accepts.
                rbi_context.setMaxFormContentSize(max_form_size);
                RBIntegrationHandler rbi_handler = new RBIntegrationHandler();
                rbi_context.setHandler(rbi_handler);
                _handlers.addHandler(rbi_context);
                RealBrowserRecorder.getInstance().setRecorderURL(
                        new StringBuilder("https://localhost:")
                                .append(getSecurePort()).append("/rbi/ht/").toString());
            }

            if (web_services)
            {
                // Jersey service for the controller
                org.eclipse.jetty.servlet.ServletContextHandler context =
                        new org.eclipse.jetty.servlet.ServletContextHandler(org.eclipse.jetty.servlet.ServletContextHandler.SESSIONS);
                context.setContextPath("/" + CONTROLLER_PATH);
                ServletHolder holder = new ServletHolder(new ServletContainer(new ControllerService()));
                // the event streams (server-sent events) of the controller service stay open asynchronously
                holder.setAsyncSupported(true);
                // Init parameters that Jersey reads, naming the JSON mapping feature and the
                // ControllerService provider class.
                holder.setInitParameter( "org.glassfish.jersey.api.json.POJOMappingFeature", "true" );
                holder.setInitParameter( "jersey.config.server.provider.classnames",
                                         "com.peltanor.controller.service.ControllerService" );
                context.addServlet(holder, "/*");
                _handlers.addHandler(context);
            }

            // Next, if we have a WebUI folder, load that
            if (web_ui_folder != null)
            {
                ServletContextHandler ui_context = new ServletContextHandler(ServletContextHandler.SESSIONS);
                ui_context.setContextPath("/" + CONTROLLER_UI_PATH);
                // DefaultServlet serves static files from resourceBase; getControllerWebUiUrl
                // points at main.html inside this folder.
                ServletHolder ui_holder = new ServletHolder("default", DefaultServlet.class);
                ui_holder.setInitParameter("resourceBase", web_ui_folder.getAbsolutePath());
                ui_context.addServlet(ui_holder, "/*");
                _handlers.addHandler(ui_context);
            }

            // The server is created only after every handler has been added, and its reference
            // stays local to the constructor.
            Server server = new Server();
            server.setHandler(_handlers);

            addHttpConnector(server);

            addSslConnector(server);

            Debug.log.out(String.format("WebServiceHub starting on ports %d and %d.", _port, _secure_port));
            // Binding both ports happens here; a failure such as a port in use lands in the catch
            // below.
            server.start();
        }
        catch (Exception e)
        {
            Debug.log.out(new StringBuilder("WebServiceHub was unable to start the server: ")
                                  .append(e.getMessage())
                                  .toString(), e);
        }
    }


    /**
     * Plain HTTP connector; setSecurePort tells Jetty which port to name when a request needs to
     * move to HTTPS.
     */
    private void addHttpConnector(Server server)
    {
        HttpConfiguration config = new HttpConfiguration();
        config.setSecurePort(_secure_port);
        // 1 MB output buffer and 32 * 1024 = 32,768 bytes for request and response headers,
        // matching the TLS connector.
        config.setOutputBufferSize(1024 * 1024);
        config.setRequestHeaderSize(32 * 1024);
        config.setResponseHeaderSize(32 * 1024);
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(config));
        connector.setPort(_port);
        server.addConnector(connector);
    }


    private void addSslConnector(Server server) throws InterruptedException, GeneralSecurityException, IOException
    {
        // The SSL context comes from SSLContextFactory for host "localhost" and replaces any
        // keystore setup on this Jetty factory.
        SslContextFactory factory = new SslContextFactory(true);
        factory.setSslContext(
                SSLContextFactory.createBrowserSSLContext("localhost"));

        HttpConfiguration config = new HttpConfiguration();
        // SecureRequestCustomizer makes requests on this connector report the https scheme and
        // secure state.
        config.addCustomizer(new SecureRequestCustomizer());
        config.setSecurePort(_secure_port);
        config.setOutputBufferSize(1024 * 1024);
        config.setRequestHeaderSize(32 * 1024);
        config.setResponseHeaderSize(32 * 1024);

        // Connections are decrypted by the SSL factory first, then handed to the HTTP/1.1 factory
        // named by the protocol string.
        ServerConnector ssl_connector = new ServerConnector(
                server, new SslConnectionFactory(factory, HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(config));
        ssl_connector.setPort(_secure_port);
        // Idle TLS connections close after 2 * 60 * 1000 = 120,000 ms.
        ssl_connector.setIdleTimeout(2 * 60 * 1000);
        server.addConnector(ssl_connector);
    }


    public int getPort()
    {
        return _port;
    }


    public int getSecurePort()
    {
        return _secure_port;
    }


    /**
     * Matches "/ping" and "/ping/anything" but not "/pingx"; other targets are left unhandled for
     * the rest of the collection.
     */
    static class PingHandler extends AbstractHandler
    {
        public void handle ( String target,
                             Request request,
                             HttpServletRequest httpServletRequest,
                             HttpServletResponse response ) throws IOException, ServletException
        {
            // Handle ping requests only
            if (target.startsWith("/ping/") || target.equals("/ping"))
            {
                response.setContentType( "text/plain;charset=utf-8");
                response.setStatus( HttpServletResponse.SC_OK);
                response.getWriter().println("pong");
                // Marking the request handled tells Jetty a response was produced so it does not
                // send a 404.
                request.setHandled(true);
            }
        }
    }


    /**
     * Because the collection was built mutable-when-running, handlers added here take effect on
     * the started server; a null handler is ignored.
     */
    public void addHandler(Handler handler)
    {
        if (_handlers != null && handler != null)
        {
            _handlers.addHandler(handler);
            Debug.log.out(new StringBuilder("WebServiceHub: Added handler ")
                                  .append(handler.getClass().getName()).toString());
        }
    }


    public String getControllerServiceURL(String hostname, String path)
    {
        return String.format("http://%s:%d/%s/%s", hostname, getPort(), CONTROLLER_PATH, path);
    }


    public String getControllerWebUiUrl(String hostname)
    {
        return String.format("http://%s:%d/%s/main.html", hostname, getPort(), CONTROLLER_UI_PATH);
    }


    /**
     * The true argument lets handlers be added while the server is running.
     */
    HandlerCollection _handlers = new HandlerCollection(true);
    private boolean _full_load_confirmed = false;
    private static WebServiceHub INSTANCE;
    private static final String CONTROLLER_PATH = "controller";
    private static final String CONTROLLER_UI_PATH = "controllerUI";
    /**
     * Read once when the instance is built; later property changes do not move a running server.
     */
    private int _port = SystemProperties.getInstance().getWebControllerUiPort();
    private int _secure_port = SystemProperties.getInstance().getWebControllerUiSecurePort();
    /**
     * Static, so it is read once when the class loads and gates the setup log lines in
     * waitForFullLoad.
     */
    protected static boolean _debug_setup = DebugProperties.getDebugState("WebServiceHub.setup");
}
