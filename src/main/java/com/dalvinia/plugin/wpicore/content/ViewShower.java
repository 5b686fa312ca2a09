/*
 * Shows a content view again once a browser window closes. It keeps only the page and view id
 * taken from the site, not the part itself. On a close notification it first removes itself from
 * the synchronizer's listeners, then queues the showView call on the display's thread; open
 * notifications are ignored.
 */
package com.dalvinia.plugin.wpicore.content;

import com.aldelix.browser.Browser;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.browser.BrowserWindowListener;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;

/**
 * This class shows the view again when the browser window closes.
 * 
 *
 */
class ViewShower implements BrowserWindowListener, Runnable {
    
	private final Display _display;
    private final IWorkbenchPage _page;
    private final String _view_id;

    
	ViewShower(
        Display display,
        IWorkbenchPartSite site
    ) {
        _display = display;
        _page = site.getPage();
        _view_id = site.getId();
    }

    @Override
    public void run() {
        try {
            _page.showView(_view_id);
        } catch (PartInitException err) {
            // A failure to reopen is logged and swallowed, so the view simply stays hidden.
            Debug.log.out("ContentViewShower - unable to intialize new content view", err);
        }
    }

    @Override
    public void browserWindowOpened(Browser browser) {
        ;
    }

    @Override
    public void browserWindowClosed(Browser browser) {
        BrowserLaunchSynchronizer.removeListener(this);
        _display.asyncExec(this);
    }

}
