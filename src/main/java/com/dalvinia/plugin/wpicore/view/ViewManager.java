/*
 * Keeps one shared instance that holds the Eclipse workbench, so plugin code can find or open its
 * views on the active page. setWorkbench has to be called before getFieldsView or showErrorView,
 * because both go through the stored workbench to reach the active window and page.
 */
package com.dalvinia.plugin.wpicore.view;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.plugin.wpicore.errors.ErrorView;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.view.fields2.FieldsView2;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;

public class ViewManager 
{
	public static ViewManager getInstance()
	{
		// Created lazily on the first call, and the same instance is returned from then on.
		if(_instance == null) _instance = new ViewManager();
		return _instance;
	}
	
	public void setWorkbench(IWorkbench workbench) { _workbench = workbench; }
	
	public FieldsView2 getFieldsView()
	{
		return (FieldsView2)_workbench.getActiveWorkbenchWindow().getActivePage().findView("com.dalvinia.plugin.wpicore.view.fields.FieldsView");
	}
	
	public ErrorView showErrorView(HTTPTestCaseReplay tcr)
	{	
		ErrorView view = null;
		
		try 
		{
			// Opening the view and then passing it a selection built from the replay makes it show
			// that test case; a PartInitException is logged and gives null.
			view = (ErrorView)_workbench.getActiveWorkbenchWindow().getActivePage().showView("com.dalvinia.plugin.wpicore.errors.ErrorView");
			
			if(view != null)
				view.selectionChanged(null, new TestcaseSelection(tcr, null, ""));
		} 
		catch (PartInitException e)
		{
			Debug.log.out("ViewManager.showErrorView()", e);
			return null;
		}
		
		return view; 
	}
	
	private static ViewManager _instance;
	private IWorkbench _workbench;
	
	public static boolean _debug_progress = DebugProperties.getDebugState("ViewManager.progress");
}
