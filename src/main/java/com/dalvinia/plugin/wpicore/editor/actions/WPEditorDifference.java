/*
 * Check-box toolbar action that switches the active WPEditor to its percentage difference view.
 * setActiveEditor mirrors the editor's getShowingPercentage state in the check mark, so the button
 * matches the editor it is attached to.
 */
package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * compare objects percentage relative to primary testcase
 */
public class WPEditorDifference extends WPEditorAction implements 
IWorkbenchWindowActionDelegate,
IEditorActionDelegate,
IAction
{

	public WPEditorDifference() 
	{
		super();
	}
	
	// return disabled icon
	public ImageDescriptor getDisabledImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("case_comp_percent-disabled.gif");
	}

	// return onhover icon
	public ImageDescriptor getHoverImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("case_comp_percent.gif");
	}

	// return id
	public String getId() {
		return "com.dalvinia.plugin.wpicore.editor.actions.WPEditorDifference";
	}

	// return regular icon
	public ImageDescriptor getImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("case_comp_percent.gif");
	}

	public int getStyle() {
		// Check-box style lets the toolbar show whether the percentage view is on.
		return IAction.AS_CHECK_BOX;
	}

	// Get the text
	public String getText() 
	{
		return TextFactory.getText("WPEditorDifference.label");
	}

	// Get the tooltip text
	public String getToolTipText() 
	{
		return TextFactory.getText("WPEditorDifference.tip");
	}
	


	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() 
	{
		// If the active editor is not a WPEditor, findEditor keeps whatever _editor held before,
		// so the run acts on that earlier editor.
		findEditor();
		if (_editor == null) return;
		
		// get current editor
		WPEditor ed = (WPEditor)_editor;
		
		// The argument is true on every run.
		ed.toggleDifference(true);
	}

	/**
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) 
	{
		// The base call stores the editor; the check state is then updated only for WPEditor
		// targets and left as it was for other editors.
		super.setActiveEditor(action, targetEditor);
		
		if (targetEditor instanceof WPEditor)
		{
			WPEditor ed = (WPEditor)targetEditor;
			if (ed.getShowingPercentage())
				setChecked(true);
			else
				setChecked(false);
		}
	}


	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		// editable=false, so a testcase selected in the navigator disables this button.
		WPEditorAction.setEnabled(action, selection, false);
	}
	
	
}
