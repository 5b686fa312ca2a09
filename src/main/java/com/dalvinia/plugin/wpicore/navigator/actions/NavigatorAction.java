/*
 * Base for navigator actions built as JFace actions; subclasses supply run(), and checkState is
 * true only while the application state is IDLE.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.workbench.actions.BaseAction;

public abstract class NavigatorAction extends BaseAction
{
	public NavigatorAction(String title, int style)
	{
		super(title, style);
	}
	
	public abstract void run();
	
	public boolean checkState()
	{
		return (AppStateMonitor.getInstance().getState() == AppState.IDLE);
	}
}
