/*
 * Hosts a web browser OLE control in an SWT composite and drives it through dispatch automation.
 * Operations open a short-lived OleAutomation on the site, look up dispatch ids by name, invoke
 * them, and dispose the Variants and automations they create. Content arrives in one of three
 * ways: navigating to a URL, loading a moniker through IPersistMoniker, or loading a UTF-8 string
 * through IPersistStreamInit. The last two go through stopAndExecute, which either acts on the
 * current document at once or navigates to about:blank and acts when that document completes. The
 * instance also answers the control's service queries with one lazily created security manager,
 * referenced until the object interfaces are released.
 */
package com.dalvinia.coreole.controls;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.com.ComException;
import com.dalvinia.com.client.IBindCtx;
import com.dalvinia.com.client.IPersistMoniker;
import com.dalvinia.com.client.shdocvw.IWebBrowser2;
import com.dalvinia.com.server.Internet;
import com.dalvinia.com.server.InternetSecurityManager;
import com.dalvinia.com.server.PersistMoniker;
import com.dalvinia.com.server.ServiceProvider;
import com.dalvinia.com.server.ServiceProviderAdapter;
import com.dalvinia.com.server.Unknown;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;
import com.dalvinia.coreole.automation.mshtml.HTMLDocument;
import com.dalvinia.util.ClassUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IMoniker;
import org.eclipse.swt.internal.ole.win32.IPersistStreamInit;
import org.eclipse.swt.internal.ole.win32.IUnknown;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;

public class BrowserControl extends WpOleControlSite implements ServiceProvider {

	//--------------------------------------------------------------------------

	public BrowserControl(Composite parent, int style) {

		// The ProgID chooses the control the site creates, and every name later looked up here
		// (Navigate, Stop, Document, Silent, RegisterAsBrowser) is resolved against that control's
		// dispatch interface.
		super(parent, style, "Shell.Explorer");

		OleAutomation wb = new OleAutomation(this);	// register this control as a browser.

		// getIDsOfNames returns one id per requested name, so index 0 is the id of
		// RegisterAsBrowser; the Variant and automation are disposed right after because each
		// holds a native reference.
		int[] dispids = wb.getIDsOfNames(new String[]{"RegisterAsBrowser"});
		Variant b = new Variant(true);
		wb.setProperty(dispids[0], b);
		b.dispose();
		wb.dispose();

		addEventListener(271, new OleListener() {	// DISPID_NAVIGATEERROR

			public void handleEvent(OleEvent event) {

				// The handler reads event argument 1 as the target URL and argument 3 as an int
				// status, which is turned into the name of a matching INET_E_ constant of
				// Internet; it only logs and leaves the navigation alone.
				Debug.log.out(BrowserControl.this.getClass().getSimpleName() + "::NavigateError: failed to navigate to " + event.arguments[1].getString() + ", cause=" + ClassUtils.findConstant(Internet.class, "INET_E_", event.arguments[3].getInt()));

			}

		});

	}

	//--------------------------------------------------------------------------

	protected void createCOMInterfaces() {

		// The superclass interfaces are built first; the adapter is not kept in a field and is
		// given this object as the ServiceProvider that answers QueryService.
		super.createCOMInterfaces();
		new ServiceProviderAdapter<BrowserControl>(ServiceProvider.DEFINITION, this);

	}

	//--------------------------------------------------------------------------

	protected InternetSecurityManager createSecurityManager() {

		// Called from QueryService on the first security-manager request; subclasses may override
		// it to return another policy object.
		return new BrowserSecurityManager();

	}

	//==========================================================================

	public final void setUrl(String url) {

		// This final entry point only supplies and disposes its own automation object, even if
		// navigation throws; subclasses change behavior by overriding the protected overload.
		OleAutomation wb = new OleAutomation(this);

		try {
			setUrl(wb, url);
		} finally {
			wb.dispose();
		}

	}

	//--------------------------------------------------------------------------

	protected void setUrl(OleAutomation wb, String url) {

		// A navigation still in progress is stopped before the new one is issued; stop does
		// nothing until a first navigation has been made.
		stop(wb);

		// dispids[0] is the Navigate method and dispids[1] the id of its named parameter url, so
		// the URL is passed by name; a null result skips the call silently.
		int[] dispids = wb.getIDsOfNames(new String[]{"Navigate", "url"});
		if (dispids == null) return;

		Variant urlV = new Variant(url);
		Variant view = wb.invoke(dispids[0], new Variant[] {urlV}, new int[] {dispids[1]});
		urlV.dispose();
		if (DEBUG_BROWSER_EVENTS) Debug.log.out("BrowserControl.setUrl: Result from navigate to " + url + ": " + view);
		if (view != null) view.dispose();
		// Set even when invoke returned null, so from now on each stop call actually invokes Stop.
		_has_previous_navigation = true;

	}

	//==========================================================================

	protected static Variant getDocumentVariant(OleAutomation wb) {

		// Returns null both when Document is an unknown name and when the property comes back
		// VT_EMPTY, so callers read null as no document; a non-null result must be disposed by the
		// caller.
		int[] dispids = wb.getIDsOfNames(new String[]{"Document"});
		if (dispids == null) return null;

		Variant result = wb.getProperty(dispids[0]);
		if (result != null && result.getType() == OLE.VT_EMPTY) {
			result.dispose();
			result = null;
		}
		return result;

	}

	//--------------------------------------------------------------------------

	public static OleAutomation getDocument(OleAutomation wb) {

		OleAutomation result = null;
		Variant docV = getDocumentVariant(wb);
		if (docV != null) {
			try {
				// The Variant is disposed once the automation has been taken from it, so the
				// returned automation belongs to the caller, who must dispose it.
				result =  docV.getAutomation();
			} finally {
				docV.dispose();
			}
		}
		return result;

	}

	//--------------------------------------------------------------------------

	private OleAutomation getDocumentAutomation() {

		// Only the browser automation is disposed here; the document automation returned from
		// getDocument stays alive for the caller.
		OleAutomation wb = new OleAutomation(this);

		try {
			return getDocument(wb);
		} finally {
			wb.dispose();
		}

	}

	//==========================================================================

	public IWebBrowser2 getWebBrowser() throws ComException {

		OleAutomation wb = new OleAutomation(this);

		try {
			// The dispatch is taken from a Variant wrapping the automation and cast to
			// IWebBrowser2; the cast may give null, which getDocument checks.
			return IWebBrowser2.attemptCast(new Variant(wb).getDispatch());
		} finally {
			wb.dispose();
		}

	}

	//==========================================================================

	public HTMLDocument getDocument() throws ComException {

		IWebBrowser2 iWebBrowser = getWebBrowser();
		if (iWebBrowser == null) return null;
		try {
			// The document reference is handed straight to attemptCastAndRelease, and the browser
			// interface obtained above is released on every path.
			return HTMLDocument.attemptCastAndRelease(iWebBrowser.getDocument());
		} finally {
			iWebBrowser.Release();
		}

	}

	//--------------------------------------------------------------------------

	protected void displayAndRelease(final IMoniker iMoniker) {

		// With true, the current document is reused if one exists. Otherwise about:blank is loaded
		// first and the command runs when it completes. The moniker is released inside
		// internalDisplayAndRelease, or here when the document cannot take it.
		stopAndExecute(new DocumentCommand() {

			public void execute(IDispatch dispatchObj) {

				int[] iPersistMonikerObj = new int[1];
				// On S_OK, iPersistMonikerObj[0] receives an interface pointer; persistMonikerFace
				// then owns it and releases it below, after internalDisplayAndRelease has consumed
				// the moniker.
				int rc = dispatchObj.QueryInterface(PersistMoniker.DEFINITION._riid, iPersistMonikerObj);
				if (rc != COM.S_OK) {
					Debug.log.out(BrowserControl.this.getClass().getSimpleName() + ".displayAndRelease" + "$handleEvent - persistMoniker: " + CoreOlePlugin.lookupComError(rc));
					iMoniker.Release();
					return;
				}

				IPersistMoniker persistMonikerFace = new IPersistMoniker(iPersistMonikerObj[0]);
				try {
					internalDisplayAndRelease(iMoniker, persistMonikerFace);
				} finally {
					persistMonikerFace.Release();
				}

			}

		}, true);

	}

	//--------------------------------------------------------------------------

	public void setContent(final String content) {

		// Null is rejected up front; an empty string is allowed and leaves a freshly initialized
		// empty document, because the stream is only built and loaded when length > 0.
		Assert.isNotNull(content);
		// Passing false below means the current document is never reused: the command always runs
		// on a fresh about:blank document once its DocumentComplete event arrives.
		stopAndExecute(new DocumentCommand() {

			private int createStream() throws IOException {

				// The capacity is only a starting size and the buffer grows as needed. Example:
				// "ab" becomes the three BOM bytes plus two ASCII bytes, 5 bytes in all.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(content.length() + 3);	// +BOM bytes
				if (content.length() > 0) {
					Writer w = new OutputStreamWriter(baos, "UTF8");
					// The mark is added only when the text does not already begin with U+FEFF, so
					// there is exactly one at the start.
					if (content.charAt(0) != '\ufeff') w.write('\ufeff');	// write utf byte order mark.
					w.write(content);	// UTF-16 chars
					w.close();
				}

				// For empty content the array is empty, but execute never calls createStream in
				// that case.
				return createStream(baos.toByteArray());	// utf8 bytes
			}

			private int createStream(byte[] b) throws IOException {	// return an istream. must call istream_Release when done

				int[] nativeStream = new int[1];

				int h = OS.GlobalAlloc(0, b.length);	// GMEM_FIXED = 0
				// A zero handle means the allocation failed; the requested byte count becomes the
				// error message.
				if (h == 0) throw new OutOfMemoryError(Integer.toString(b.length));

				// copy data to native (global) heap...
				COM.MoveMemory(h, b, b.length);

				// wrap it as a stream...
				int rc = OS.CreateStreamOnHGlobal(h, true, nativeStream);

				// Because the stream was asked to delete its memory on release, h is freed here
				// only when no stream was created; otherwise the stream owns it.
				if (rc != COM.S_OK) {
					OS.GlobalFree(h);
					throw new IOException(String.valueOf(CoreOlePlugin.lookupComError(rc)));
				}

				// The raw IStream pointer carries one reference, which the caller must release.
				return nativeStream[0];

			}

			public void execute(IDispatch dispatchObj) {

				int[] ppv = new int[1];
				int[] rc = new int[1];

				// A document without IPersistStreamInit loads nothing; the failure is only logged.
				rc[0] = dispatchObj.QueryInterface(COM.IIDIPersistStreamInit, ppv);
				if (rc[0] != COM.S_OK) {
					Debug.log.out(BrowserControl.this.getClass().getSimpleName() + ".displayAndRelease" + "$handleEvent - persistStreamInit: " + CoreOlePlugin.lookupComError(rc[0]));
					return;
				}

				IPersistStreamInit persistStreamInit = new IPersistStreamInit(ppv[0]);

				try {

					// InitNew resets the document before loading; E_NOTIMPL is treated like S_OK
					// and loading still proceeds, while any other code logs and aborts.
					rc[0] = persistStreamInit.InitNew();
					switch (rc[0]) {

						case COM.E_NOTIMPL:
						case COM.S_OK: {

							if (content.length() > 0) {
								try {
									int stream = createStream();
									try {
										rc[0] = persistStreamInit.Load(stream);
									} finally {
										// The stream is released as soon as Load returns or
										// throws, which also frees its global memory.
										new IUnknown(stream).Release();
									}
									// Load failures are always logged; successes are logged only
									// with DEBUG_BROWSER_EVENTS.
									if (DEBUG_BROWSER_EVENTS || rc[0] != COM.S_OK) Debug.log.out(BrowserControl.this.getClass().getSimpleName() + ".displayAndRelease" + "$handleEvent - PersistStreamInit::Load completed with " + CoreOlePlugin.lookupComError(rc[0]));
								} catch (IOException x) {
									Debug.log.out(BrowserControl.this.getClass().getSimpleName() + ".displayAndRelease" + "$handleEvent - PersistStreamInit::Load", x);
								}
							}

							break;
						}

						default:
							Debug.log.out(BrowserControl.this.getClass().getSimpleName() + ".displayAndRelease" + "$handleEvent - PersistStreamInit::InitNew: " + CoreOlePlugin.lookupComError(rc[0]));
							return;
					}

				} finally {
					// Runs on every path, including the early return in the default case.
					persistStreamInit.Release();
				}

			}

		}, false);

	}

	//==========================================================================

	public void stop() {

		OleAutomation wb = new OleAutomation(this);

		try {
			stop(wb);
		} finally {
			wb.dispose();
		}

	}

	//--------------------------------------------------------------------------

	protected void stop(OleAutomation wb) {

		if (!_has_previous_navigation) return;	// nothing to stop before the first navigation

		// A null lookup skips the call; any Variant returned by invoke is disposed after being
		// logged.
		int[] dispids = wb.getIDsOfNames(new String[]{"Stop"});
		if (dispids == null) return;

		Variant n = wb.invoke(dispids[0]);
		if (DEBUG_BROWSER_EVENTS) Debug.log.out("BrowserControl.stop: Result= " + n);
		if (n != null) n.dispose();

	}

	//--------------------------------------------------------------------------

	protected void stopAndExecute(final DocumentCommand command, boolean attemptExecute) {

		// wb is final because the listener below uses it later; it is disposed after an immediate
		// execute or when the listener runs, not when this method returns.
		final OleAutomation wb = new OleAutomation(this);
		stop(wb);

		if (attemptExecute) {

			// run the command on the current document, if there is one
			Variant doc = getDocumentVariant(wb);
			if (doc != null) {
				try {
					command.execute(doc.getDispatch());
				} finally {
					doc.dispose();
					wb.dispose();
				}
				return;
			}

		}

		// Registered before setUrl is called, so the listener is in place when that navigation's
		// DocumentComplete fires.
		addEventListener(259, new OleListener() {	// DISPID_DOCUMENTCOMPLETE

			public void handleEvent(OleEvent event) {

				if (DEBUG_BROWSER_EVENTS) Debug.log.out(BrowserControl.this.getClass().getSimpleName() + ".stopAndExecute" + "$handleEvent: " + event);

				Variant doc = getDocumentVariant(wb);
				// If there is still no document, the listener stays registered and retries on the
				// next DocumentComplete; only a run that reaches the command removes it.
				if (doc == null) return;
				try {	// run once, then unregister this listener
					command.execute(doc.getDispatch());
				} finally {
					doc.dispose();
					wb.dispose();
					removeEventListener(event.type, this);
				}

			}

		});

		setUrl(wb, ABOUT_BLANK);	// the document complete event of this navigation runs the command

	}

	//--------------------------------------------------------------------------

	protected void internalDisplayAndRelease(IMoniker iMoniker, IPersistMoniker persistMonikerFace) {

		if (DEBUG_BROWSER_EVENTS) Debug.log.out(getClass().getSimpleName() + ".internalDisplayAndRelease - " + iMoniker);

		IBindCtx bindCtx = IBindCtx.CreateBindCtx();
		int rc = 0x80004005;	// E_FAIL
		try {
			// The bind context and the moniker are released in finally whatever Load does, so this
			// method always consumes the caller's moniker reference and callers must not release
			// it again.
			rc = persistMonikerFace.Load(true, iMoniker, bindCtx, 0);
		} finally {
			bindCtx.Release();
			iMoniker.Release();
		}

		if (DEBUG_BROWSER_EVENTS) Debug.log.out(getClass().getSimpleName() + ".internalDisplayAndRelease - completed with result " + CoreOlePlugin.lookupComError(rc));

	}

	//==========================================================================

	public void refresh() {

		OleAutomation wb = new OleAutomation(this);
		try {
			// invokeNoReply does not wait for a result Variant, so only the automation needs
			// disposing.
			wb.invokeNoReply(-550);	// DISPID_REFRESH
		} finally {
			wb.dispose();
		}

	}

	//--------------------------------------------------------------------------

	public boolean execute(String code) {

		// Runs script text in the page by calling execScript on the document's parentWindow,
		// passing the code by its named parameter. It returns false when there is no document,
		// when parentWindow is unknown, or when invoke yields nothing; true only means a result
		// came back.
		OleAutomation doc = getDocumentAutomation();
		if (doc == null) return false;
		int[] dispids = doc.getIDsOfNames(new String[]{"parentWindow"});
		if (dispids == null) {
			doc.dispose();
			return false;
		}
		Variant var = doc.getProperty(dispids[0]);
		OleAutomation parentWindow = var.getAutomation();
		var.dispose();
		doc.dispose();

		dispids = parentWindow.getIDsOfNames(new String[]{"execScript", "code"});
		Variant[] arguments = new Variant[1];
		arguments[0] = new Variant(code);
		int[] argumentIDs = new int[1];
		argumentIDs[0] = dispids[1];
		Variant result = parentWindow.invoke(dispids[0], arguments, argumentIDs);
		arguments[0].dispose();
		parentWindow.dispose();
		if (result == null) return false;
		result.dispose();
		return true;

	}

	//==========================================================================

	public static boolean DEBUG_BROWSER_EVENTS = CoreOlePlugin.DEBUG_COM || DebugProperties.getDebugState("BrowserControl.Debug_Events");
	/**
	 * Ready-state levels in increasing order of loading progress, available to subclasses.
	 */
	protected static final int READYSTATE_UNINITIALIZED = 0;
	protected static final int READYSTATE_LOADING = 1;
	protected static final int READYSTATE_LOADED = 2;
	protected static final int READYSTATE_INTERACTIVE = 3;
	protected static final int READYSTATE_COMPLETE = 4;

	// set once a navigation has been issued; stop() does nothing before that.
	private boolean _has_previous_navigation = false;

	//--------------------------------------------------------------------------

	public Unknown QueryService(GUID serviceId) {

		if (DEBUG_QUERY_SERVICE) Debug.log.out("BrowserControl.QueryService: SID=" + OleTools.lookupRIID(serviceId));

		// Only the internet security manager service is answered; a null or other service id gets
		// null. The manager is created on the first request and given an extra reference held
		// until releaseObjectInterfaces, and later requests return the same instance.
		if (serviceId != null && COM.IsEqualGUID(serviceId, InternetSecurityManager.SID_SInternetSecurityManager)) {
			if (_security_manager == null) {
				_security_manager = createSecurityManager();
				_security_manager.getUnknownTarget().AddRef();
			}
			return _security_manager;
		} else {
			return null;
		}

	}

	protected void releaseObjectInterfaces() {

		// Drops the reference added in QueryService and clears the field before the superclass
		// releases its own interfaces.
		if (_security_manager != null) {
			_security_manager.getUnknownTarget().Release();
			_security_manager = null;
		}
		super.releaseObjectInterfaces();

	}

	/**
	 * Null until the first security-manager request, and null again after releaseObjectInterfaces.
	 */
	private InternetSecurityManager _security_manager;

	//==========================================================================

	public static final String ABOUT_BLANK = "about:blank";

	public void setSilent(boolean b) {

		OleAutomation wb = new OleAutomation(this);

		try {
			// Silent is looked up on each call, and an unknown name leaves the setting unchanged;
			// the result of setProperty is only logged, never reported to the caller.
			int[] dispids = wb.getIDsOfNames(new String[]{"Silent"});
			if (dispids == null) return;
			Variant var = new Variant(b);
			try {
				boolean rc = wb.setProperty(dispids[0], var);
				if (DEBUG_BROWSER_EVENTS) Debug.log.out("BrowserControl.setSilent(" + b + ") result=" + rc);
			} finally {
				var.dispose();
			}
		} finally {
			wb.dispose();
		}

	}

}
