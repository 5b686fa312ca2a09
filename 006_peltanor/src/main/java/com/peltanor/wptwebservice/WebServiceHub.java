/*
 * Runs an embedded Jetty server with a ping endpoint, optional report, real-browser-integration
 * and Jersey controller-service handlers, and an optional static web UI, over one plain HTTP
 * connector and one TLS connector. The shared instance is created by start, whose constructor
 * builds the handler collection, adds both connectors and starts the server, logging instead of
 * throwing on failure. Callers then use the URL helpers to reach the controller service.
 * waitForFullLoad polls the service's ping resource over HTTP until it answers or a minute passes.
 * Ports come from SystemProperties when each instance is built.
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
	/*-------------------*\
	|*     Constants     *|
	\*-------------------*/

	private static final String CONTROLLER_PATH   = "controller";
	private static final String CONTROLLER_UI_PATH = "controllerUI";

	/*---------------------*\
	|*     Construction    *|
	\*---------------------*/

	static class PingHandler
	extends AbstractHandler
	{
		/**
		 * Answers "/ping" and any path under "/ping/" with a plain "pong". Other targets, such as
		 * "/pingx" or "/controller/ping", are left unhandled for the other handlers in the
		 * collection.
		 */
		public void handle(String target,
		                   Request baseRequest, 
		                   HttpServletRequest request,
		                   HttpServletResponse response)
		throws IOException, ServletException
		{
			if (target.startsWith("/ping/") || target.equals("/ping"))
			{
				response.setContentType("text/plain;charset=utf-8");
				response.setStatus(HttpServletResponse.SC_OK);
				response.getWriter().println("pong");
				baseRequest.setHandled(true);
			}
		}
	}

	/**
	 * Returns null until start has been called.
	 */
	public static WebServiceHub getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Only the first call creates the hub, and later calls are ignored whatever their flags. This
	 * form serves no web UI folder. INSTANCE is assigned even when the constructor logged a
	 * startup failure.
	 */
	public static void start(boolean reports, boolean real_browser_integration, boolean web_services)
	{
		if (INSTANCE == null)
			INSTANCE = new WebServiceHub(reports, real_browser_integration, web_services, null);
	}

	/**
	 * Same as the three-flag form, except that a non-null folder is also served under
	 * /controllerUI.
	 */
	public static void start(boolean reports, boolean real_browser_integration, boolean web_services, File web_ui_folder)
	{
		if (INSTANCE == null)
			INSTANCE = new WebServiceHub(reports, real_browser_integration, web_services, web_ui_folder);
	}

	/**
	 * Blocks the caller until the controller service's ping resource returns a JSON object whose
	 * "response" is "pong", or until sixty seconds pass. Success is cached in
	 * _full_load_confirmed, so later calls return at once.
	 */
	public void waitForFullLoad()
	{
		if (_full_load_confirmed)
		{
			return;
		}

		long start_time = System.currentTimeMillis();

		while (System.currentTimeMillis() < (start_time + (1000L * 60L))) // wait up to 60 seconds
		{
			// Each attempt gets a fresh client, which the finally block closes, so a failed
			// attempt leaves no client open.
			Client client = ClientBuilder.newClient(new ClientConfig(JacksonJsonProvider.class));
			try
			{
				WebTarget target = client.target(getControllerServiceURL("localhost", "ping"));
				Response response = target.request(MediaType.APPLICATION_JSON_TYPE).get();

				if (_debug_setup)
				{
					Debug.log.out("WebServiceHub.waitForFullLoad() - ping response:\n" + response.toString());
				}

				// If the body is not JSON, or has no map, the exception is swallowed below and the
				// loop tries again.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> returned = response.readEntity(HashMap.class);

				if ("pong".equals(returned.get("response")))
				{
					if (_debug_setup)
						Debug.log.out("WebServiceHub.waitForFullLoad(): ping successful...WebServiceHub is ready.");

					_full_load_confirmed = true;
					return;
				}
			}
			catch(Exception e)
			{
				// ignore and retry...
			}
			finally
			{
				client.close();
			}

		}

		// Reached only when no attempt succeeded. The flag stays false, so a later call polls
		// again.
		Debug.log.out("WebServiceHub.waitForFullLoad(): ping check failed. Gave up after 60 seconds :(");
	}

	/*
	 * Constructor. Failures while starting the server are logged, not thrown.
	 */
	public WebServiceHub(boolean reports, boolean real_browser_integration, boolean web_services, File web_ui_folder)
	{
		try
		{
			// Added first, so the secure-scheme check for /controller sits in the collection ahead
			// of the controller service context at the same path.
			ContextHandler secure_redirect_handler = new ContextHandler();
			secure_redirect_handler.setContextPath("/controller");
			secure_redirect_handler.setHandler(new SecureSchemeHandler());
			_handlers.addHandler(secure_redirect_handler);

			_handlers.addHandler(new PingHandler());

			if (reports)
				_handlers.addHandler(new ReportHandler());
	
			if (real_browser_integration)
			{
				_handlers.addHandler(new RBIntegrationHandler());
	
				// _secure_port is already set here because field initializers run before the
				// constructor body.
				RealBrowserRecorder.getInstance().setRecorderURL("https://localhost:" + getSecurePort() + "/rbi/be/");
			}
	
			if (web_services)
			{
				ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
				context.setContextPath("/controller");
	
				ServletHolder holder = new ServletHolder(new ServletContainer(new ControllerService()));
	
				holder.setInitParameter("org.glassfish.jersey.api.json.POJOMappingFeature", "true");
				holder.setInitParameter("jersey.config.server.provider.classnames", "com.peltanor.controller.service.ControllerService");
	
				context.addServlet(holder, "/*");
	
				_handlers.addHandler(context);
			}

			if (web_ui_folder != null)
			{
				ServletContextHandler ui_context = new ServletContextHandler(ServletContextHandler.SESSIONS);
				// Jetty's DefaultServlet serves files from the folder at /controllerUI, so the URL
				// from getControllerWebUiUrl resolves to main.html in that folder.
				ui_context.setContextPath("/" + CONTROLLER_UI_PATH);

				ServletHolder ui_holder = new ServletHolder("default",DefaultServlet.class);
				ui_holder.setInitParameter("resourceBase",web_ui_folder.getAbsolutePath());

				ui_context.addServlet(ui_holder, "/*");

				_handlers.addHandler(ui_context);
			}
	
			Server server = new Server();
			server.setHandler(_handlers);

			addHttpConnector(server);

			addSslConnector(server);

			Debug.log.out(String.format("WebServiceHub starting on ports %d and %d.", _port, _secure_port));

			server.start();
		}
		catch(Exception e)
		{
			// A failure anywhere above ends up here and leaves the server unstarted. This includes
			// TLS context creation and a port already in use at start.
			Debug.log.out("WebServiceHub was unable to start the server: " + e.getMessage(), e);
		}

	}

	/**
	 * Plain connector on _port. Its secure port is what SecureSchemeHandler reads to build
	 * redirects for requests arriving here.
	 */
	private void addHttpConnector(Server server) {
		HttpConfiguration config = new HttpConfiguration();
		// redirects to the secure scheme go to the SSL connector's port
		config.setSecurePort(_secure_port);

		ServerConnector connector = new ServerConnector(
				server,
				new HttpConnectionFactory(config)
				);

		connector.setPort(_port);
		server.addConnector(connector);
	}

	private void addSslConnector(Server server)
			throws InterruptedException, GeneralSecurityException, IOException {
		SslContextFactory factory = new SslContextFactory(true);
		// The TLS context comes from SSLContextFactory for host "localhost"; Jetty's factory only
		// wraps it.
		factory.setSslContext(SSLContextFactory.createBrowserSSLContext("localhost"));

		HttpConfiguration config = new HttpConfiguration();
		// SecureRequestCustomizer marks requests on this connector as secure, so
		// SecureSchemeHandler passes them through instead of redirecting them again.
		config.addCustomizer(new SecureRequestCustomizer());
		config.setSecurePort(_secure_port);

		// TLS is decrypted first and then handed to the HTTP/1.1 connection named by the protocol
		// string given to the SSL factory.
		ServerConnector ssl_connector = new ServerConnector(
				server,
				new SslConnectionFactory(factory, HttpVersion.HTTP_1_1.asString()),
				new HttpConnectionFactory(config)
				);

		ssl_connector.setPort(_secure_port);

		server.addConnector(ssl_connector);
	}

	/*---------------------------*\
	|*  Public Accessor Methods  *|
	\*---------------------------*/

	public int getPort()
	{
		return _port;
	}

	public int getSecurePort()
	{
		return _secure_port;
	}

	public String getControllerServiceURL(String hostname, String path)
	{
		return String.format("http://%s:%d/%s/%s", hostname, getPort(), CONTROLLER_PATH, path);
	}

	public String getControllerWebUiUrl(String hostname)
	{
		// Always plain http on _port, even though a secure connector exists.
		return String.format("http://%s:%d/%s/main.html", hostname, getPort(), CONTROLLER_UI_PATH);
	}

	/*------------------*\
	|*  Private Members *|
	\*------------------*/

	HandlerCollection          _handlers = new HandlerCollection(true);
	/**
	 * Set only by waitForFullLoad after a successful ping and never reset.
	 */
	private boolean            _full_load_confirmed = false;
	private static WebServiceHub INSTANCE;
	/**
	 * Read once per instance. The constructor, the connectors and the URL helpers all use these
	 * copies.
	 */
	private int _port = SystemProperties.getInstance().getWebControllerUiPort();
	private int _secure_port = SystemProperties.getInstance().getWebControllerUiSecurePort();

	/**
	 * Read once when the class loads, so a later change to the debug property has no effect.
	 */
	protected static boolean   _debug_setup = DebugProperties.getDebugState("WebServiceHub.setup");
}
