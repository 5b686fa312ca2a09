/*
 * Runs an embedded Jetty server on one plain and one TLS port, both read from SystemProperties, as
 * a process-wide singleton created by the first start call. The constructor adds handlers to a
 * shared collection in a fixed order, guided by its flags, then attaches both connectors and
 * starts the server. waitForFullLoad then pings the controller service over plain HTTP until it
 * answers "pong". The URL helpers build addresses from the plain port and the same context paths
 * the handlers are mounted on.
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
import java.util.Map;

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
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class WebServiceHub {

	/**
	 * Returns null until one of the start overloads has run.
	 */
	static public WebServiceHub getInstance() {
		return INSTANCE;
	}
	/**
	 * Only the first start call builds the hub; later calls are ignored, even when they pass
	 * different flags.
	 */
	static public void start(boolean reportHandler, boolean rbiHandler, boolean controllerWebService) {
		if(INSTANCE == null) {
			INSTANCE = new WebServiceHub(reportHandler,rbiHandler,controllerWebService,null);
		}
	}
	static public void start(boolean reportHandler, boolean rbiHandler, boolean controllerWebService, File controllerUiDirectory) {
		if(INSTANCE == null) {
			INSTANCE = new WebServiceHub(reportHandler,rbiHandler,controllerWebService,controllerUiDirectory);
		}
	}
	static private WebServiceHub INSTANCE;
	
	private int _port;
	private int _secure_port;

	private static final String CONTROLLER_PATH = "controller";
	private static final String CONTROLLER_UI_PATH = "controllerUI";
	
	/**
	 * Constructed with true so handlers may still be added after the server is running.
	 */
	HandlerCollection _handlers = new HandlerCollection(true);

	/**
	 * Each attempt builds a fresh JSON client and closes it in finally. Any exception, such as a
	 * refused connection or a body that is not a JSON map, counts as a failed attempt, and
	 * attempts repeat until the 60 second deadline. Success sets a flag so later calls return at
	 * once; on timeout it only logs, so the next call tries again.
	 */
	public void waitForFullLoad() {
		// ping the service and make sure it responds appropriately
		if(_full_load_confirmed) { return; }
		
		// Deadline is now plus 60 * 1000 = 60000 ms.
		long gave_up_at = System.currentTimeMillis() + 60*1000;
		while(System.currentTimeMillis() < gave_up_at) {
			// send get request
			ClientConfig clientConfig = new ClientConfig(JacksonJsonProvider.class);
			Client client = ClientBuilder.newClient(clientConfig);
			
			// parse response
			boolean success = false;
			try {
				WebTarget target = client.target(getControllerServiceURL("localhost", "ping"));
				Response response = target.request(MediaType.APPLICATION_JSON_TYPE).get();
				if(_debug_setup) {Debug.log.out("WebServiceHub.waitForFullLoad() - ping response:\n"+response.toString());}
				Map<?,?> map = response.readEntity(HashMap.class);
				// The reply must be a JSON object whose "response" key equals "pong".
				if("pong".equals(map.get("response"))) {
					success = true;
				}
			} catch(Exception ex) {} finally { client.close(); }
			
			if(success) {
				if(_debug_setup) {Debug.log.out("WebServiceHub.waitForFullLoad(): ping successful...WebServiceHub is ready.");}
				_full_load_confirmed = true;
				return;
			}
		}
		
		Debug.log.out("WebServiceHub.waitForFullLoad(): ping check failed. Gave up after 60 seconds :(");
	}
	private boolean _full_load_confirmed = false;

	/**
	 * Read once, when the class loads.
	 */
	protected static boolean _debug_setup = DebugProperties.getDebugState("WebServiceHub.setup");

	/**
	 * Errors during setup or start are caught and logged, so an instance still exists even if the
	 * server failed to start.
	 */
	public WebServiceHub(boolean reportHandler, boolean rbiHandler, boolean controllerWebService, File controllerUiDirectory) {
		_port = SystemProperties.getInstance().getWebControllerUiPort();
		_secure_port = SystemProperties.getInstance().getWebControllerUiSecurePort();

		try {
			// secure scheme handler
			if(true) {
				// Added before the controller service, which shares the same "/controller" context
				// path.
				ContextHandler handler = new ContextHandler();
				handler.setContextPath("/" + CONTROLLER_PATH);
				handler.setHandler(new SecureSchemeHandler());
				_handlers.addHandler(handler);
			}

			// ping handler
			if(true) {
				_handlers.addHandler(new PingHandler());
			}
			
			// reports handler
			if(reportHandler) {
				_handlers.addHandler(new ReportHandler());
			}

			// real browser integration handler
			if(rbiHandler) {
				_handlers.addHandler(new RBIntegrationHandler());
				
				// pass along our location to the Real Browser Recorder
				RealBrowserRecorder.getInstance().setRecorderURL("https://localhost:" + getSecurePort() + "/rbi/be/");
			}

			// controller service
			if(controllerWebService) {
				if(true) {
					org.eclipse.jetty.servlet.ServletContextHandler handler = new org.eclipse.jetty.servlet.ServletContextHandler(org.eclipse.jetty.servlet.ServletContextHandler.SESSIONS);
					handler.setContextPath("/" + CONTROLLER_PATH);
					ServletHolder servlet = new ServletHolder(new ServletContainer(new ControllerService()));
					servlet.setInitParameter("org.glassfish.jersey.api.json.POJOMappingFeature", "true");
					// Registers the ControllerService class with Jersey by its canonical name.
					servlet.setInitParameter("jersey.config.server.provider.classnames", ControllerService.class.getCanonicalName());
					handler.addServlet(servlet, "/*");
					_handlers.addHandler(handler);
				}
			}

			if(controllerUiDirectory != null) {
				// add resource handler for controllerUI
				if(true) {
					org.eclipse.jetty.servlet.ServletContextHandler handler = new org.eclipse.jetty.servlet.ServletContextHandler(org.eclipse.jetty.servlet.ServletContextHandler.SESSIONS);
					handler.setContextPath( "/" + CONTROLLER_UI_PATH );
					// Jetty's DefaultServlet serves static files from the given directory under
					// "/controllerUI".
					ServletHolder servlet = new ServletHolder("default", org.eclipse.jetty.servlet.DefaultServlet.class);
					servlet.setInitParameter("resourceBase", controllerUiDirectory.getAbsolutePath());
					handler.addServlet(servlet, "/*");
					_handlers.addHandler(handler);
				}
			}
			
			// instantiate server
			Server server = new Server();
			server.setHandler(_handlers);

			// configure connectors
			addHttpConnector(server);
			// Both connectors join the server before start, so it listens on both ports at once.
			addSslConnector(server);
			
			Debug.log.out(String.format("WebServiceHub starting on ports %d and %d.", _port, _secure_port));
			server.start();
		} catch(Exception ex) {
			Debug.log.out("WebServiceHub was unable to start the server: " + ex.getMessage() , ex);
		}
	}
	
	private void addHttpConnector(Server server) {
		HttpConfiguration https_config = new HttpConfiguration();
		https_config.setSecurePort(_port);

		ServerConnector connector = new ServerConnector(server, new ConnectionFactory[]{new HttpConnectionFactory(https_config)});
		connector.setPort(_port);
		server.addConnector(connector);
	}
	private void addSslConnector(Server server) throws InterruptedException, GeneralSecurityException, IOException {
		// The true argument is Jetty's trust-all flag; the actual SSLContext comes from
		// SSLContextFactory for host "localhost".
		SslContextFactory sslContextFactory = new SslContextFactory(true);
		sslContextFactory.setSslContext(SSLContextFactory.createBrowserSSLContext("localhost"));

		HttpConfiguration https_config = new HttpConfiguration();
		// SecureRequestCustomizer marks requests on this connector as secure and exposes TLS
		// details to handlers.
		https_config.addCustomizer(new SecureRequestCustomizer());
		https_config.setSecurePort(_secure_port);
		
		// Order matters: the SSL factory decrypts first and hands the stream to the HTTP/1.1
		// factory named by its protocol string.
		ServerConnector connector = new ServerConnector(server, 
				new ConnectionFactory[]{
						new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
						new HttpConnectionFactory(https_config)
				}
		);
		connector.setPort(_secure_port);
		server.addConnector(connector);
	}
	

	public int getPort() {
		return _port;
	}
	
	public int getSecurePort() {
		return _secure_port;
	}
	
	public String getControllerServiceURL(String address, String endpoint) {
		return String.format("http://%s:%d/%s/%s", address, getPort(), CONTROLLER_PATH, endpoint);
	}

	/**
	 * Points at main.html inside the directory served under "/controllerUI".
	 */
	public String getControllerWebUiUrl(String address) {
		return String.format("http://%s:%d/%s/main.html", address, getPort(), CONTROLLER_UI_PATH);		
	}
	
	/**
	 * Answers plain-text "pong" for this path; any other request is left unhandled for the other
	 * handlers in the collection.
	 */
	static class PingHandler extends AbstractHandler {
		public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {
			// Matches "/ping" and anything under "/ping/", but not "/pingx".
			if(target.startsWith("/ping/") || target.equals("/ping")) {
				response.setContentType("text/plain;charset=utf-8");
				response.setStatus(200);
				response.getWriter().println("pong");
				// Marking the request handled stops Jetty from treating it as unmatched.
				baseRequest.setHandled(true);
			}
		}
	}
}
