/*
 * Toolbar push button that collapses the active WPEditor's tree through toggleExpand(false),
 * supplying its own icons, localized label and tooltip through overridden getters.
 */
package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Collapse the view to show only web page
 */
public class WPEditorCollapse extends WPEditorAction implements 
IWorkbenchWindowActionDelegate,
IEditorActionDelegate,
IAction
{

	public WPEditorCollapse() 
	{
		super();
	}
	
	// return disabled icon
	public ImageDescriptor getDisabledImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("tree_collapse-disabled.gif");
	}

	// return onhover icon
	public ImageDescriptor getHoverImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("tree_collapse.gif");
	}

	// return id
	private static String ID = "com.dalvinia.plugin.wpicore.editor.WPEditorCollapseAction";
	public String getId() {
		return ID;
	}

	// return regular icon
	public ImageDescriptor getImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("tree_collapse.gif");
	}

	// Get the text
	public String getText() 
	{	
		return TextFactory.getText("Collapse");
	}

	// Get the tooltip text
	public String getToolTipText() 
	{
		return TextFactory.getText("Collapse_all_Pages");
	}
	


	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() 
	{
		// findEditor refreshes _editor from the active editor; the null check covers the case
		// where no WPEditor has been found or set yet.
		findEditor();
		if (_editor == null) return;
		
		// get current editor
		if (_editor instanceof WPEditor)
		{
			WPEditor ed = (WPEditor)_editor;
			
			// Read-only editors are left unchanged.
			if (ed.isEditable())
			{
				ed.toggleExpand(false);
			}
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		// Passing editable=false means a testcase selected in the navigator disables this button;
		// only editor-sourced selections or plain navigator structured selections can enable it.
		WPEditorAction.setEnabled(action, selection, false);
	}
	
	
}
