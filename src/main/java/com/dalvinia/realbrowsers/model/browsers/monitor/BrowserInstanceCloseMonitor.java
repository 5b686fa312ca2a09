package com.dalvinia.realbrowsers.model.browsers.monitor;

import com.dalvinia.util.MethodDispatcher;

/**
 * Base for browser close detectors. Subclasses call notify() when they see a close, and listeners
 * hear through _listener.
 */
public abstract class BrowserInstanceCloseMonitor
{	
	/**
	 * Concrete subclasses should call this method when they detect a close event.
	 * @param externally - Whether the browser has been closed externally. If false, it
	 *        must have been closed internally as a side-effect of stopping this 
	 *        BrowserCloseMonitor and closing the browser.
	 */
	protected void notify(boolean externally)
	{
		_closed_externally = externally;
		_listener.browserClosed(externally);
		
	}
	
	/**
	 * Reports an intended close, unless an external close was already reported through
	 * notify(true). This avoids sending listeners a second close event.
	 */
	public void closingInternally()
	{
		if ( !_closed_externally )
		{
			_listener.browserClosed(false);
		}
	}
	
	public void addBrowserInstanceCloseListener(BrowserInstanceCloseListener listener)
	{
		_listener_manger.addTarget(listener);
	}

	private MethodDispatcher _listener_manger = new MethodDispatcher(BrowserInstanceCloseListener.class);
	/**
	 * Calls on _listener are dispatched through _listener_manger to every listener added above.
	 */
	protected BrowserInstanceCloseListener _listener = (BrowserInstanceCloseListener)MethodDispatcher.getImplementation(_listener_manger);
	
	private boolean _closed_externally = false;

}
