package com.aldelix.browser;

/**
 * Told when the list of configured browsers, or the default among them, has changed and been
 * saved.
 */
public interface BrowserConfigurationChangeListener
{
    void browserConfigurationChanged();
}
