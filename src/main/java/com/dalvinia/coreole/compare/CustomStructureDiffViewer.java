package com.dalvinia.coreole.compare;

import java.util.ResourceBundle;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.internal.Utilities;
import org.eclipse.compare.structuremergeviewer.StructureDiffViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("restriction")
class CustomStructureDiffViewer
extends StructureDiffViewer
{
	/** Create a viewer with the given parent and the given cc.
	 * @param parent the parent of the viewer's control
	 * @param cc the cc for this viewer
	 */
	public CustomStructureDiffViewer(
			Composite parent
			, CompareConfiguration cc
			)
	{
		super(parent, cc);
	}

	/**
	 * Creates the toolitems and their actions.
	 */
	@Override
	protected void createToolItems(ToolBarManager tbm) {
		addNavAction(
				tbm
				, true
				, "action.Next."
				)
				;
		addNavAction(
				tbm
				, false
				, "action.Previous."
				)
				;
	}

	private void addNavAction(
			IToolBarManager tbm
			, final boolean next
			, String name
			)
	{
		final Action nav = new Action() {
			@Override
			public void run() {
				navigate(next);
			}
		};

		// The label and image come from the compare resource bundle under the given key prefix.
		// The action goes into the "navigation" group, which the tool bar must already contain.
		final ResourceBundle bundle = CompareUI.getResourceBundle();
		Utilities.initAction(nav, bundle, name);
		tbm.appendToGroup("navigation", nav);
	}
}
