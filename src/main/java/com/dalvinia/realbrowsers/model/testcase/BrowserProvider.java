/*
 * Lazily starts one browser instance from a Browser configuration and hands it out until it is
 * closed, recording start, ready, failure and close events on the execution context.
 * setExecutionContext must be called before getBrowser or closeBrowser, since both record events
 * through it. When the instance has a close monitor, its notifications go to the dispatcher-backed
 * listener that the add and remove listener methods manage. With the per-testcase flag set,
 * testcaseFinished closes the instance so the next getBrowser starts a fresh one.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.browser.Browser;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseListener;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;
import com.dalvinia.util.MethodDispatcher;

import org.openqa.selenium.Dimension;

public class BrowserProvider
{
   public BrowserProvider(Browser browser_config, BrowserContext context, boolean new_browser_per_testacse)
   {
      _browser_config = browser_config;
      _context = context;
      _new_browser_per_testacse = new_browser_per_testacse;
   }

   /**
    * Gets the current Browser, or returns a new one.
    */
   public BrowserInstance getBrowser()
      throws TestcaseFailure
   {
      if ( _browser == null )
      {
         _execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.StartBrowser, _browser_config.getDescription()));
         _browser = _browser_config.getBrowserInstance(_context);
         try
         {
            // Called only to force startup; a TestcaseFailure here means the browser did not come
            // up.
            _browser.getDriver();
         }
         catch ( TestcaseFailure tfe )
         {
            _execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.BrowserStartupFailed));
            BrowserInstance failed_browser = _browser;
            // Cleared before close so a failed start leaves no instance behind and a later
            // getBrowser retries from scratch.
            _browser = null;
            failed_browser.close();
            throw tfe;
         }

         try
         {
            // The window size only decorates the ready event; any failure reading it falls back to
            // the plain event instead of failing the start.
            Dimension window_size = _browser.getDriver().manage().window().getSize();
            _execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.BrowserReady, "(window is " + window_size.getWidth() + "x" + window_size.getHeight() + ")"));
         }
         catch ( Throwable t )
         {
            _execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.BrowserReady));
         }

         BrowserInstanceCloseMonitor monitor = _browser.getCloseMonitor();
         if ( monitor != null )
         {
            monitor.addBrowserInstanceCloseListener(new BrowserInstanceCloseListener()
            {
               @Override
               public void browserClosed(boolean externally)
               {
                  // Passes the externally flag through unchanged; this hookup is made once per
                  // newly created instance.
                  _listener.browserClosed(externally);
               }
            });
         }
      }
      return _browser;
   }

   public BrowserContext getContext()
   {
      return _context;
   }

   public void testcaseFinished()
   {
      if ( _new_browser_per_testacse )
      {
         closeBrowser();
      }
   }

   public void closeBrowser()
   {
      if ( _browser != null )
      {
         try
         {
            _execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.CloseBrowser));
         }
         finally
         {
            // Inside finally so the instance is closed and forgotten even if recording the event
            // throws.
            _browser.close();
            _browser = null;
         }
      }
   }

   public void addBrowserInstanceCloseListener(BrowserInstanceCloseListener listener)
   {
      _listener_manger.addTarget(listener);
   }

   public void removeBrowserInstanceCloseListener(BrowserInstanceCloseListener listener)
   {
      _listener_manger.removeTarget(listener);
   }

   public void setExecutionContext(SteppedTestcaseExecutionContext execution_context)
   {
      _execution_context = execution_context;
   }

   // fields
   private MethodDispatcher _listener_manger = new MethodDispatcher(BrowserInstanceCloseListener.class);
   /**
    * Fields initialise in declaration order, so _listener_manger already exists here; calls on
    * this listener go through that dispatcher.
    */
   protected BrowserInstanceCloseListener _listener = (BrowserInstanceCloseListener) MethodDispatcher.getImplementation(_listener_manger);
   private final Browser _browser_config;
   private final BrowserContext _context;
   private final boolean _new_browser_per_testacse;
   private SteppedTestcaseExecutionContext _execution_context = null;

   private BrowserInstance _browser;
}
