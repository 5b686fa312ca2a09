/*
 * Polls a non-IE browser on a thread that the constructor starts, calling getTitle on its driver
 * at the configured interval. A failed call is reported once as an external close, except during
 * an internal close or for one Chrome error message; an open alert counts as still alive.
 * closingInternally and cancel interrupt the thread to end the loop, and the volatile flag lets it
 * tell an internal shutdown from a real close.
 */
package com.dalvinia.realbrowsers.model.browsers.monitor;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.ChromeBrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.IEBrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;

import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;

public class WebdriverGetTitleMonitor extends BrowserInstanceCloseMonitor implements Runnable
{
	private BrowserInstance _browser;
	private Thread _thread;
	private volatile boolean _closing_internally;
	
	public WebdriverGetTitleMonitor(BrowserInstance browser)
	{
		if ( browser instanceof IEBrowserInstance )
		{
			// IEDriverServer is not threadsafe, so this fails.
			throw new IllegalArgumentException("can't use this implementation for IE (IEDriverServer is not threadsafe)");
		}
		_browser = browser;
		start();
	}
	
	public void start()
	{
		_thread = new Thread(this);
		_thread.start();
	}
	
	@Override
	public void closingInternally()
	{
		_closing_internally = true;
		_thread.interrupt();
		super.closingInternally();
	}
	
	public void cancel()
	{
		_thread.interrupt();
	}

	@Override
	public void run()
	{
		// Read once per thread, so a changed setting applies only after the next start.
		long poll_interval = SystemProperties.getInstance().getRBBrowserMonitorPollInterval().toMilliSeconds();

		while(true)
		{
			WebDriver driver;
			try
			{
				driver = _browser.getDriver();
			}
			catch (TestcaseFailure ex)
			{
				// Without a driver the thread just ends, and no close is ever reported.
				Debug.log.out("RBRecorderBrowserCloseMonitor.run() - unable to monitor the browser", ex);
				return;
			}
			
			try
			{
				driver.getTitle();
			}
			catch (UnhandledAlertException ex)
			{
				// An alert is open; the browser is still there.
			}
			catch (Exception ex)
			{
				if ( _closing_internally )
				{
					return;
				}
				boolean keep_going = false;
				
				if ( _browser instanceof ChromeBrowserInstance)
				{
					// Only this message from a Chrome driver keeps polling; any other failure ends
					// the thread after notifying.
					if ( ex.getMessage().contains("'click' of null"))
					{
						keep_going = true;
					}
				}
				
				if ( !keep_going )
				{
					notify(true);
					return;
				}
			}
			
			try
			{
				Thread.sleep(poll_interval);
			}
			catch (InterruptedException ex)
			{
				// Cancelled.
				return;
			}
		}
	}

}
