/*
 * A Browser with a name but no version or path that does nothing: it reports no process names,
 * returns null instead of a Process when asked to display or launch a URL, and ignores cache and
 * cookie clearing.
 */
package com.aldelix.browser;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class NoBrowser extends Browser {

    private static final long serialVersionUID = 3907995931383802160L;

    public NoBrowser(String name) {
        super(name, (String) null, (String) null);
    }

    @Override
    public Set<String> getProcessNames() {
        return Collections.emptySet();
    }

    @Override
    public Process displayURL(String url, BrowserLaunchContext blc) throws IOException {
        // Callers get null here rather than a Process and must handle it.
        return null;
    }

    @Override
    protected Process launchNewBrowser(String url, BrowserLaunchContext blc)
            throws IOException {
        return null;
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void clearCookies() {
    }

    @Override
    public boolean getContinueRecordingAfterProcessExit() {
        return true;
    }
}
