/*
 * Runs a lazily created singleton that checks queued licenses against the support server one at a
 * time. Each license file is posted as a multipart form through a ListDrivenClient, and the reply
 * arrives through the listener callbacks. A valid, invalid or revoked answer is recorded, while
 * failures and unexpected statuses are parked in a retry queue. When the ready queue runs dry, it
 * waits for the revalidation delay, moves every parked license back, and starts again. When both
 * queues are empty, the client is stopped and the singleton cleared, so a later
 * backgroundValidateLicenses call builds a fresh one.
 */
package com.dalvinia.privilege;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.io.FileUtilities;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.client.ListDrivenClient;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.trainer.playback.ScheduledWakeupTarget;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

//--------------------------------------------------------------------------------------------------
/** Validates installed licenses against the support server in the background.
 **/ 
//--------------------------------------------------------------------------------------------------

public class LicenseValidator implements ConnectionListener, TransactionListener, ProxyConfigurationChangeListener
{
	/**
	 * The context is set and both listeners are registered before the client starts, so no
	 * connection or transaction can be missed.
	 */
	private LicenseValidator()
	{
		_client.setContext(LicenseActivator.createSupportServletContext());
		_proxy_manager.addProxyConfigurationChangeListener(this);
		_client.addConnectionListener(this);
		_client.start();
	}

	//----------------------------------------------------------------------------------------------
	//	Interface ConnectionListener
	//----------------------------------------------------------------------------------------------

	public void connectionClosed(ChannelConnectionHandler handler, Error e) { handler.removeTransactionListener(this); }
	/**
	 * Each new connection gets this object as its transaction listener, and connectionClosed
	 * removes it again.
	 */
	public void connectionInitiated(ChannelConnectionHandler handler) { handler.addTransactionListener(this); }
	public void connectionOpened(ChannelConnectionHandler handler) {}

	//----------------------------------------------------------------------------------------------
	//	Interface TransactionListener
	//----------------------------------------------------------------------------------------------

	public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler handler) {}
	public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler handler) {}
	public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler handler) {}
	public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler handler) {}
	
	public void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler handler)
	{
		// Only the transaction sent by sendNextValidationRequest is handled; any other completion,
		// including one arriving after _current_transaction was cleared, is ignored.
		if (transaction != _current_transaction) { return; }
		processValidationResponse((ServerConnectionHandler) handler);
		scheduleNextValidation();
	}
	
	public void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler handler, Error error)
	{
		if (transaction != _current_transaction) { return; }
		if (DEBUG_PROGRESS)
			Debug.log.out("LicenseValidator: error while attempting to validate license " + _currently_validating.getSerial() +
				" (rescheduling): " + error);
		// Either cancels the license or parks it for retry; in both cases the next license is then
		// picked.
		validationIncomplete();
		scheduleNextValidation();
	}

	//----------------------------------------------------------------------------------------------
	
	void validationIncomplete()
	{
		synchronized (_currently_validating)
		{
			// A license with a detected conflict that still needs activation is cancelled with a
			// null reason, including its activation, and is not requeued.
			if (_currently_validating.hasConflictBeenDetected() && _currently_validating.needsActivation())
			{
				// Give up - cancel this license, including its activation, rather than retrying.
				String reason = null;
				PrivilegeManager.getInstance().cancelPrivileges(reason, _currently_validating, true, null);
				return;
			}
		}
		// Parked licenses are retried only after the next revalidation pause drains them back into
		// the ready queue.
		_delegated.offer(_currently_validating);
	}
	
	//----------------------------------------------------------------------------------------------
	
	void scheduleNextValidation()
	{
		// Cleared first so that late callbacks for the finished transaction fail the identity
		// checks.
		_current_transaction = null;
		// Uses the same class monitor as the static synchronized backgroundValidateLicenses, so
		// queuing new licenses cannot interleave with the emptiness check that leads to destroy.
		synchronized (LicenseValidator.class)
		{
			do
			{
				// Licenses that are no longer installed are skipped; the loop ends when it finds
				// an installed one or when the ready queue is empty.
				_currently_validating = _ready_validate.poll();
				if (_currently_validating == null && _delegated.isEmpty())
				{
					destroy();
					return;
				}
			}
			while (_currently_validating != null && !_currently_validating.isInstalled());
		}
		// A null here means the ready queue is empty but retries are parked, so the validator
		// waits instead of stopping.
		if (_currently_validating != null)
			sendNextValidationRequest();
		else
			pauseForRevalidation();
	}
	
	private void pauseForRevalidation()
	{
		if (DEBUG_PROGRESS)
			Debug.log.out("LicenseValidator: pausing for next validation cycle");
		_client.scheduleWakeupIn(SystemProperties.getInstance().getLicenseRevalidationDelay().toMilliSeconds(), new ScheduledWakeupTarget()
		{
			public void wakeup()
			{
				// Moves every parked license into the ready queue in one step, then resumes the
				// normal scheduling loop.
				int task_count = _delegated.drainTo(_ready_validate);
				if (DEBUG_PROGRESS)
					Debug.log.out("LicenseValidator: ready to retry " + task_count + " validation attempts");
				scheduleNextValidation();
			}
		});
	}
	
	private void sendNextValidationRequest()
	{
		if (DEBUG_PROGRESS)
			Debug.log.out("LicenseValidator: initiating validation request for license " + _currently_validating.getSerial());
		// Any exception while building the request, such as failing to read the license file,
		// skips this license without parking it and moves on to the next.
		try
		{
			// Describes one file part of the form: the raw license bytes, a fixed file name and a
			// binary content type, sent under the field name license.
			Map<String, Object> file = new HashMap<String, Object>();
			file.put("content", FileUtilities.loadFile(_currently_validating.getSource().getFile())); 
			file.put("filename", "validation-request.license");
			file.put("type", "application/octet-stream");
			HashMap<String, Object> fields = new HashMap<String, Object>();
			fields.put("license", file);
			String validation_path = SystemProperties.getInstance().getLicenseValidationPath();
			Boolean proxy_required = LicenseActivator.proxyRequiredForServlet(validation_path, _secure, _client.getContext());
			// A null answer from the proxy check closes all open connections before sending, and
			// Boolean.TRUE.equals treats that null as no proxy.
			if (proxy_required == null)
				_client.closeAllConnections();
			_current_transaction = new HttpTransaction();
			_current_transaction.setRequest(HttpRequestFactory.createMultipartPost
				(SystemProperties.getInstance().getSupportRequestFormHOST(),
				validation_path, fields, Boolean.TRUE.equals(proxy_required)));
			_current_transaction.setSecure(_secure);
			_client.addTransaction(_current_transaction);
		}
		catch (Exception e) { Debug.log.out("Unable to generate license validation request", e); scheduleNextValidation(); }
	}

	private void processValidationResponse(ServerConnectionHandler sch)
	{
		HttpResponse response = sch.peekResponse();
		if (DEBUG_PROGRESS)
			Debug.log.out("LicenseValidator: recieved validation response:\n" + response);
		StatusLine status = response.getStatusLine();
		synchronized (_currently_validating)
		{
			// Decided before the status is read, so a conflicting license that needs activation
			// loses its activation even on a plain invalid reply.
			boolean cancel_activation_too = _currently_validating.hasConflictBeenDetected() && _currently_validating.needsActivation();
			ValidationStatus vs = ValidationStatus.VALID;
			// The cases fall through. For 466, cancellation of the activation is forced, then the
			// 467 branch cancels privileges and marks INVALID, then the 200 branch stores that
			// status. A 200 alone stores VALID. Any other code, for example 503, parks the license
			// for retry.
			switch (status.getStatusCode())
			{
				// Cases fall through post processing actions
				
				case STATUS_REVOKED:
					cancel_activation_too = true;
				case STATUS_INVALID:
					String reason = null;
					if (!_currently_validating.hasConflictBeenDetected())
						reason = status.getReasonPhrase();
					PrivilegeManager.getInstance().cancelPrivileges(reason, _currently_validating, cancel_activation_too, null);
					vs = ValidationStatus.INVALID;
				case 200:
					_currently_validating.setValidationStatus(vs);
					break;
				default:
					validationIncomplete();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	//	Interface ProxyConfigurationChangeListener
	//----------------------------------------------------------------------------------------------

	public void proxyConfigurationChanged(BrowserProxySettings bps) throws InvalidProxyConfigurationException
	{
		// Installs a proxy calculator built from the new settings and then closes all open
		// connections.
		_client.getContext().setProxyCalculator(ProxyAddressFactoryFactory.create(bps));
		_client.closeAllConnections();
		if (DEBUG_PROGRESS)
			Debug.log.out("LicenseValidator: outbound proxy configuration changed, cancelling initiated " +
				"validation attempts and rescheduling");
	}

	//----------------------------------------------------------------------------------------------
	
	private void destroy()
	{
		// Clearing INSTANCE lets the next backgroundValidateLicenses call create and start a new
		// validator.
		_client.stop();
		_proxy_manager.removeProxyConfigurationChangeListener(this);
		INSTANCE = null;
		if (DEBUG_PROGRESS)
			Debug.log.out("LicenseValidator: background validation no longer required - terminating.");
	}

	//----------------------------------------------------------------------------------------------
	
	public static synchronized void backgroundValidateLicenses(Collection<PrivilegeSet> licenses)
	{
		// Scheduling starts only if this call created the instance; a running validator just picks
		// up the newly offered licenses from its ready queue. If no license is eligible, nothing
		// is created.
		LicenseValidator before = INSTANCE;
		try
		{
			for (PrivilegeSet ps : licenses)
			{
				// Deactivated, obsolete and expired licenses are never queued.
				if (!ps.isDeactivated() && !ps.isObsolete() && !ps.isExpired())
				{
					if (INSTANCE == null)
						INSTANCE = new LicenseValidator();
					if (DEBUG_PROGRESS)
						Debug.log.out("LicenseValidator: queuing background validation request for license " + ps.getSerial());
					INSTANCE._ready_validate.offer(ps);
				}
			}
		}
		finally
		{
			if (before != INSTANCE)
				INSTANCE.scheduleNextValidation();
		}
	}
	
	//----------------------------------------------------------------------------------------------
	
	private final ProxyConfigurationManager _proxy_manager = ProxyConfigurationManager.getInstance();
	private final ListDrivenClient _client = new ListDrivenClient(null, true);

	/**
	 * The ready queue feeds scheduleNextValidation, and the blocking queue holds parked retries
	 * until the next wakeup.
	 */
	final Queue<PrivilegeSet> _ready_validate = new ConcurrentLinkedQueue<PrivilegeSet>();
	final BlockingQueue<PrivilegeSet> _delegated = new LinkedBlockingQueue<PrivilegeSet>();
	/**
	 * Read and written from both the listener callbacks and the scheduling code.
	 */
	private volatile PrivilegeSet _currently_validating = null;
	private volatile HttpTransaction _current_transaction = null;

	/**
	 * Passed both to the proxy check and to each transaction, so every validation request is sent
	 * unsecured.
	 */
	private final boolean _secure = false;
	
	private static LicenseValidator INSTANCE = null;

	//----------------------------------------------------------------------------------------------
	
	public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("LicenseValidator.progress");
	
	/**
	 * These nonstandard status codes are the server's replies for an invalid license and a revoked
	 * one.
	 */
	public static final int STATUS_INVALID = 467;
	public static final int STATUS_REVOKED = 466;
}
