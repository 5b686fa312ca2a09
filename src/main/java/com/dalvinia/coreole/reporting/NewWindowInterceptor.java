package com.dalvinia.coreole.reporting;

import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Keeps a browser control from opening new windows: links and scripts of the page that target a
 * named window are cancelled (DWebBrowserEvents2::NewWindow2).
 */
class NewWindowInterceptor implements OleListener
{
	/** DISPID_NEWWINDOW2 */
	static final int DISPID_NEWWINDOW2 = 251;

	/**
	 * Attaches a new interceptor to the control.
	 */
	static NewWindowInterceptor attachTo(OleControlSite control)
	{
		final NewWindowInterceptor interceptor = new NewWindowInterceptor();
		control.addEventListener(DISPID_NEWWINDOW2, interceptor);
		return interceptor;
	}

	public void handleEvent(OleEvent event)
	{
		// NewWindow2(IDispatch** ppDisp, VARIANT_BOOL* Cancel)
		if (event.arguments != null && event.arguments.length > 1)
		{
			final Variant cancel = event.arguments[1];
			cancel.setByRef(true);
		}
	}
}
