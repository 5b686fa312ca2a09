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
 * Expands web pages to show all objects in the view
 */
public class WPEditorExpand extends WPEditorAction implements 
IWorkbenchWindowActionDelegate,
IEditorActionDelegate,
IAction
{

	public WPEditorExpand() 
	{
		super();
	}
	
	// return disabled icon
	public ImageDescriptor getDisabledImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("tree_expand-disabled.gif");
	}

	// return onhover icon
	public ImageDescriptor getHoverImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("tree_expand.gif");
	}

	// return id
	private static String ID = "com.dalvinia.plugin.wpicore.editor.WPEditorExpand";
	public String getId() {
		return ID;
	}

	// return regular icon
	public ImageDescriptor getImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("tree_expand.gif");
	}

	// Get the text
	public String getText() 
	{	
		return TextFactory.getText("Expand");
	}

	// Get the tooltip text
	public String getToolTipText() 
	{
		return TextFactory.getText("Expand_all_Pages");
	}
	


	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() 
	{
		// Refreshes _editor from the active editor. If that is not a WPEditor, the previously
		// stored editor is used.
		findEditor();
		if (_editor == null) return;
		
		// get current editor
		if (_editor instanceof WPEditor)
		{
			WPEditor ed = (WPEditor)_editor;
			
			// Read-only editors are left unexpanded.
			if (ed.isEditable())
			{
				// true expands all pages to show their objects. WPEditorCollapse passes false.
				ed.toggleExpand(true);
			}
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		// Uses the same enablement rule as Collapse and Difference, with editable false.
		WPEditorAction.setEnabled(action, selection, false);
	}
	
	
}
