package com.dalvinia.realbrowsers.model.actions;

/**
 * Marks an action that navigates the browser to another page (url, back, forward, script).
 * A search for the element located in the next step stops at such an action.
 */
public interface NavigationAction extends BrowserAction
{
}
