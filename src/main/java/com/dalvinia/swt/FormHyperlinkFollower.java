/*
 * Listens for activated form hyperlinks. Links starting with the help prefix go to the workbench
 * help system through WpiCore.getHelpHref, and all others open in the external browser; one shared
 * INSTANCE serves every form.
 */
package com.dalvinia.swt;

import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;

import java.net.URL;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;

public class FormHyperlinkFollower extends HyperlinkAdapter {
    private static final String HELP_LINK_PROTOCOL = "wpihelp://";

    /**
     * Creates a new hyperlink follower.
     */
    protected FormHyperlinkFollower() {
    }

    /**
     * Opens help links in the help system and all other links in the external browser.
     */
    @Override
	public void linkActivated(HyperlinkEvent e) {
        try {
            final IWorkbench workbench = PlatformUI.getWorkbench();
            final String href = e.getHref().toString();
            if (href.startsWith(HELP_LINK_PROTOCOL)) {
                final String action = href.substring(HELP_LINK_PROTOCOL
                        .length());
                workbench.getHelpSystem().displayHelpResource(
                        WpiCore.getHelpHref(action));
            } else {
                workbench.getBrowserSupport().getExternalBrowser().openURL(
                        new URL(href));
            }
        } catch (Exception e1) {
            // Any failure, such as a malformed URL or an unavailable browser, is logged and not
            // thrown back to the hyperlink control.
            Debug.log.out("FormHyperlinkFollower.linkActivated() ", e1);
        }
    }

    /**
     * The constructor is protected, so other code outside the package or subclasses uses this
     * shared instance.
     */
    public static final FormHyperlinkFollower INSTANCE = new FormHyperlinkFollower();
}
