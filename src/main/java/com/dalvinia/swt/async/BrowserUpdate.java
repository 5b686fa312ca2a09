/*
 * Update target that either points a Browser at a URL or adds or removes a LocationListener,
 * depending on which constructor built it. Nothing happens if the browser is already disposed.
 */
package com.dalvinia.swt.async;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;

public class BrowserUpdate implements AsyncUpdateTarget {

	public BrowserUpdate(Browser browser,String url) 
	{
		_browser = browser;
		_url = url;
	}
	
	public BrowserUpdate(Browser browser,LocationListener listener,boolean add_listener)
	{
		_browser = browser;
		_listener = listener;
		_add_listener = add_listener;
	}
	
	public void execute()
	{
		// The update runs later on the UI thread, when the browser may already have been closed.
		if(_browser.isDisposed()) return;
		
		// Only the URL constructor sets this; the listener constructor leaves it null, so this
		// branch is skipped.
		if(_url != null)
		{
			_browser.setUrl(_url);
			if(_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Pushed browser to : " + _url );
		}
		
		if(_listener != null)
		{
			// True adds and false removes, matching addBrowserListener and removeBrowserListener
			// in AsyncUpdater.
			if(_add_listener)
			{
				_browser.addLocationListener(_listener);
				if(_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Added LocationListener");
			}
			else
			{
				_browser.removeLocationListener(_listener);
				if(_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - removed LocationListener");
			}
		}
	}
	
	
	//data members
	private Browser         			 _browser;
	private String         				 _url;
	private LocationListener			 _listener;						 
	private boolean 					 _add_listener;
	
	public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
