/*
 * Hides a content view while a browser window is open and passes the job of restoring it to a
 * ViewShower. An open notification queues this object on the workbench display; when it runs, it
 * registers a new ViewShower with the synchronizer and hides the view only if that call returns
 * true.
 */
package com.dalvinia.plugin.wpicore.content;

import com.aldelix.browser.Browser;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.browser.BrowserWindowListener;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * This class hides the view when the associated browser window is
 * opened and arranges for it to be shown again when it closes.
 * 
 *
 */
class ViewHider implements BrowserWindowListener, Runnable {

    public ViewHider(ContentView part) {
        _part = part;
        _display = _part.getSite().getWorkbenchWindow().getWorkbench().getDisplay();
    }

    @Override
    public void browserWindowOpened(Browser browser) {
        // Hiding a view touches workbench UI, so the work is queued onto the display's thread
        // rather than done in the notifier's thread.
        _display.asyncExec(this);
    }

    @Override
    public void browserWindowClosed(Browser browser) {
        ;
    }

    @Override
    public void run() {
        IWorkbenchPartSite site = _part.getSite();
        if (BrowserLaunchSynchronizer.addListenerIfBrowserWindowOpen(
            new ViewShower(_display, site))
        ) {
            site.getPage().hideView(_part);
        }
    }

    public void dispose() {
        BrowserLaunchSynchronizer.removeListener(this);
    }

    private final ContentView _part;
    private final Display _display;
}
