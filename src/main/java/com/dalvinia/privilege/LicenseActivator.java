package com.dalvinia.privilege;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.client.ListDrivenClient;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.util.SerializationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//--------------------------------------------------------------------------------------------------
/**	LicenseActivator provides controlled activation and deactivation functions for any
 * PrivilegeSet for which such operations are appropriate.
 * 
 * @see PrivilegeSet#needsActivation()
 **/ 
//--------------------------------------------------------------------------------------------------

public class LicenseActivator implements ConnectionListener, TransactionListener
{
	/** Attempt to activate a license which requires activation (i.e. "node-locked" licenses), binding
	 * it to this host.
	 * 
	 * <p>Activation is a serious operation as it results in locking a particular license
	 * file to a specific installation. In the event the request fails, an ActivationException will
	 * be thrown.</p>
	 * 
	 * @param license	The license that is to be activated (i.e. bound to this host).
	 * 
	 * @return	The replacement PrivilegeSet object, in an active (bound to this host) state.
	 * @throws IllegalArgumentException	The specified license is not a node-locked license (i.e. the 
	 * 	license is not one for which activation is necessary), or it is already activated. 
	 * @throws ActivationException	There was an error during the activation request (e.g. the 
	 * 	activation server rejected the request, or a malformed Web response was returned to the
	 * 	client by the network). 
	 **/
	
	public static PrivilegeSet activate(PrivilegeSet license) 
		throws IllegalArgumentException, ActivationException
	{
		if (!license.needsActivation())
			throw new IllegalArgumentException("License does not require activation");
		else if (!license.isDeactivated())
			throw new IllegalArgumentException("License is already activated");
		try
		{ 
			String path = SystemProperties.getInstance().getLicenseActivationPath();
			return submitActivationRequest(license, path, false, "activating");
		}
		catch (ActivationException e)
		{ 
			Debug.log.out("LicenseActivator.activate() - unable to activate license " + license.getSerial(), e); 
			throw e;
		}
	} 
	
	/** Attempt to deactivate a license which has been bound to this host.
	 * 
	 * <p>Deactivation is a serious operation as it approves the unlinking of a node-locked 
	 * license file from a specific installation. In the event the request fails, an
	 * ActivationException will be thrown.</p>
	 * 
	 * @param license	The license that is to be deactivated.
	 * 
	 * @return	The replacement PrivilegeSet object, in a deactive (not bound to this host) state.
	 * @throws IllegalArgumentException	The specified license is not a node-locked license (i.e. the 
	 * 	license is not one for which activation is necessary). 
	 * @throws ActivationException	There was an error during the activation request (e.g. the
	 * 	activation server refused the request, or due to a communications or networking error of
	 *  some sort). 
	 **/
	
	public static PrivilegeSet deactivate(PrivilegeSet license) throws IllegalArgumentException, ActivationException
	{
		if (!license.needsActivation())
			throw new IllegalArgumentException("License does not require activation");
		try
		{ 
			String path = SystemProperties.getInstance().getLicenseDeactivationPath();
			return submitActivationRequest(license, path, false, "deactivating");
		}
		catch (ActivationException e)
		{
			Debug.log.out("LicenseActivator.deactivate() - unable to deactivate license " + license.getSerial(), e); 
			throw e;
		}
	}
	
	//----------------------------------------------------------------------------------------------
	//	Tools for collecting support servlet request parameters
	//----------------------------------------------------------------------------------------------

	/** @return The host name reported by the "hostname" command, or null if it could not be run.
	 **/

	private static String execHostname()
	{
		String hostname = null;
		try
		{
			Process process = Runtime.getRuntime().exec(new String[] { "hostname" + SystemFactory.getInstance().getSystem().getTcpExecutableFileNameSuffix() });
			ByteArrayOutputStream hostname_buf = new ByteArrayOutputStream(128);
			Thread stdout = StreamUtils.asyncTransfer(process.getInputStream(), hostname_buf, 128, false);
			StreamUtils.asyncTransfer(process.getErrorStream(), System.err, 128, false);
			int status = process.waitFor();
			if (status != 0) { return null; }
			stdout.join();
			hostname = hostname_buf.toString().trim();
		}
		catch (Exception e) { Debug.log.out("LicenseActivator.execHostname", e); }
		return hostname;
	}

	/** @return The host name, if possible to retrieve.
	 **/
	
	public static String getHostName()
	{
		String hostname = execHostname();
		try { if (hostname == null) { hostname = System.getenv("COMPUTERNAME"); } }
		catch (SecurityException e) { Debug.log.out("LicenseActivator.getHostName()", e); }
		if (hostname == null)
		{
			List<InetAddress> local_addresses = NetworkAddressFactory.getNetworkInterfaces();
			if (!local_addresses.isEmpty())
				hostname = local_addresses.get(0).getHostName();
		}
		return hostname;
	}
	
	/** Create a NetworkContext object suitable for submitting request to the support servlet. 
	 * 
	 * @return	A new context using the default proxy settings and the support servlet timeout.
	 **/
	
	public static NetworkContext createSupportServletContext()
	{
		NetworkContext context = new NetworkContext(ProxyAddressFactoryFactory.createDefault(), null);
		context.setPreserveRawContent(false);
		context.setMaxConnectionsPerHost(1);
		context.setSocketTimeout(SystemProperties.getInstance().getSupportServletTimeout().toMilliSeconds());
		return context;
	}
	
	/** @param secure	set true to test whether proxy would be required for SSL request.
	 * @return			Whether or not a proxy is required to reach the remote host (true), it is
	 * accessible directly (false), or the proxy could not be resolved (null).
	 **/
	
	public static Boolean proxyRequiredForServlet(String path, boolean secure, NetworkContext context)
	{
		try
		{
			StringBuilder url = new StringBuilder(200);
			url.append(secure ? "https://" : "http://");
			String host = SystemProperties.getInstance().getSupportRequestFormHOST();
			url.append(host);
			if (!path.startsWith("/")) { url.append('/'); }
			url.append(path);
			return (context.getProxyCalculator().getProxyAddress(host, url.toString()) != null);
		}
		catch (Exception e)
		{
			Debug.log.out("LicenseActivator: unable to resolve proxy for servlet request to " +  path + ", continuing without proxy", e);
			context.setProxyCalculator(new NoProxyCalculator());
			return null;
		}
	}

	//----------------------------------------------------------------------------------------------
	private static PrivilegeSet submitActivationRequest(PrivilegeSet license, String activation_path, boolean secure, String mode)
		throws ActivationException
	{
		if (DEBUG_PROGRESS)
			Debug.log.out("LicenseActivator: recieved request for activation state change for license " + license.getSerial());
		try { if (!license.getSource().getFile().canWrite())
				throw new ActivationException(TextFactory.getText("LiceneseActivator.error_write_source")); }
		catch (SecurityException e) { throw new ActivationException(e); }
		PrivilegeManager instance = PrivilegeManager.getInstance();
		NetworkContext context = createSupportServletContext();
		HttpResponse response = submitActivationRequest
			(mode, createTransaction(instance, license, activation_path, secure, context), context);
		try { return instance.replacePrivilegeSet(response.getContent()); }
		catch (LicenseException e)
		{
			Debug.log.out("LicenseActivator.submitActivationRequest - unable to accept replacement license from server", e);
			throw new ActivationException(e);
		}
	}
	
	@SuppressWarnings("boxing")
	private static HttpTransaction createTransaction
		(PrivilegeManager pm, PrivilegeSet license, String activation_path, boolean secure, NetworkContext context)
		throws ActivationException
	{
		Map<String, Object> file = new HashMap<String, Object>();
		try { file.put
			("content", SerializationUtils.serializeObject(pm.createActivationBundle(license.getSerial()))); }
		catch (IOException e)
			{ throw new ActivationException(TextFactory.getText("LiceneseActivator.error_generate_request"), e); }
		catch (IdentifierLookupException e) { throw new ActivationException(e); }
		file.put("filename", "activation-bundle.bin");
		file.put("type", "application/octet-stream");
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("bundle", file);
		HttpTransaction http_transaction = new HttpTransaction();
		http_transaction.setRequest(HttpRequestFactory.createMultipartPost
			(SystemProperties.getInstance().getSupportRequestFormHOST(),
			activation_path, fields, Boolean.TRUE.equals(proxyRequiredForServlet(activation_path, secure, context))));
		http_transaction.setSecure(secure);
		return http_transaction;
	}
	
	//----------------------------------------------------------------------------------------------
	private LicenseActivator(String mode_tag)
	{
		_mode = TextFactory.getText("LiceneseActivator." + mode_tag);
	}
	
	private static HttpResponse submitActivationRequest(String mode_tag, HttpTransaction htt, NetworkContext context)
		throws ActivationException
	{
		if (DEBUG_PROGRESS)
			Debug.log.out("LicenseActivator: submitting activation request to server");
		ListDrivenClient client = new ListDrivenClient();
		client.setContext(context);
		LicenseActivator current = new LicenseActivator(mode_tag);
		HttpResponse current_response = null;
		client.start();
		try
		{
			client.addConnectionListener(current);
			client.addTransaction(htt);
			synchronized (current)
			{
				try {
					while (current._error == null && current._response == null)
						current.wait();
				}
				catch (InterruptedException e)
				{ throw new ActivationException(TextFactory.getText("LiceneseActivator.error_cancelled", current._mode), e); }
				if (current._error != null)
					throw new ActivationException(current._error.getDescription(), current._error.getException());
				else
					current_response = current._response;
			}
		}
		finally { client.stop(); }
		return current_response;
	}

	//----------------------------------------------------------------------------------------------
	//	Interface ConnectionListener
	//----------------------------------------------------------------------------------------------

	public void connectionInitiated(ChannelConnectionHandler handler) {}
	public void connectionOpened(ChannelConnectionHandler handler) { handler.addTransactionListener(this); }
	public void connectionClosed(ChannelConnectionHandler handler, Error error) { handler.removeTransactionListener(this); }

	//----------------------------------------------------------------------------------------------
	//	Interface TransactionListener
	//----------------------------------------------------------------------------------------------

	public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler handler) {}
	public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler handler) {}
	public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler handler) {}
	public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler handler) {}
	
	public synchronized void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler handler)
	{
		if (DEBUG_PROGRESS)
			Debug.log.out("LicenseActivator: recieved response from activation server");
		ServerConnectionHandler sch = (ServerConnectionHandler) handler;
		HttpResponse response = sch.peekResponse();
		StatusLine status = response.getStatusLine();
		if (DEBUG_PROGRESS)
			Debug.log.out("\t" + status);
		if (status.getStatusCode() == 200)
		{
			_response = HttpResponseFactory.cloneResponse(response);
			_error = null;
		}
		else
		{
			_error = new Error(TextFactory.getText
				("LiceneseActivator.error_refused", _mode, status.getReasonPhrase()));
			_error.setLongDescription(TextFactory.getText
				("LiceneseActivator.error_refused_description", Integer.valueOf(status.getStatusCode())));
			_response = null;
		}
		notify();
	}
	
	public synchronized void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler handler, Error error)
	{
		if (DEBUG_PROGRESS)
			Debug.log.out("LicenseActivator: unable to complete activation request" + error);
		if (error == null)
			error = new Error(TextFactory.getText("LiceneseActivator.error_unspecified", _mode));
		_error = error;
		_response = null;
		notify();
	}
	
	//----------------------------------------------------------------------------------------------

	private HttpResponse _response = null;
	private Error _error = null;
	
	private final String _mode;	// Translation of the current transaction mode ("activating", "deactivating", etc.).
	
	//----------------------------------------------------------------------------------------------

	public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("LicenseActivator.progress");
}
