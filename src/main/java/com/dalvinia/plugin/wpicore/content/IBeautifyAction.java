package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.SourceViewer;

/**
 * The content view's action that formats the source shown in its text viewers.
 */
public interface IBeautifyAction extends IAction
{
	/**
	 * Lets the action format the documents the viewer shows, until the viewer is disposed.
	 */
	public void attachTo(SourceViewer viewer);
}
