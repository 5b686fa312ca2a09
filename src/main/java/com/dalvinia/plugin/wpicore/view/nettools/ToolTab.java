package com.dalvinia.plugin.wpicore.view.nettools;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * One tool shown as a tab of the NetworkToolsView: the tab's name, tooltip and image, and the
 * body it builds in the tab folder.
 */
public abstract class ToolTab {

	public abstract String getName();

	public abstract String getToolTip();

	public abstract Image getImage();

	public abstract Control createBody(Composite parent);
}
