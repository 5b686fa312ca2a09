/*
 * Base class for the editor toolbar actions. It stores the editor, window and selection that the
 * workbench hands over through the init and setActiveEditor callbacks. Subclasses call findEditor
 * to pick up the active WPEditor before they run. The static setEnabled is the shared enablement
 * rule that subclasses call from selectionChanged: it looks at the selection's type and source
 * and, for editor-sourced selections, asks checkActiveEditor whether the active editor is an
 * editable WPEditor.
 */
package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.navigator.view.TestcaseElement;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.workbench.actions.BaseAction;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

public class WPEditorAction extends Action {

	/**
	 * Set by init, setActiveEditor or findEditor and cleared by dispose, so subclasses test it for
	 * null before use.
	 */
	public IEditorPart _editor = null;
	public IWorkbenchWindow _window = null;
	public ISelection _selection;
	
	public WPEditorAction() {
		super();
	}

	public WPEditorAction(String text) {
		super(text);
	}

	/**
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		_editor = targetEditor;
	}
	
	public void init(IEditorPart part) {
		_editor = part;
	}	
	
	public void init(IWorkbenchWindow window) {
		_window = window;
		
	}
	

	/**
	 * @return the style of the action: a push button
	 */
	public int getStyle()
	{
		return IAction.AS_PUSH_BUTTON;
	}
	
	/**
	 * @see org.eclipse.ui.IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		// The delegate entry point forwards to Action.run(), which subclasses override, so both
		// invocation routes share one body.
		run();
	}	
	
	/**
	 * Dispose of the action, breaking any dependencies
	 */
	public void dispose() {
		_editor = null;
		_window = null;
	}
	
	/**
	 * Reports enabled whatever its own flag holds; enablement is driven through the IAction passed
	 * to the static setEnabled below.
	 */
	public boolean isEnabled()
	{
		return true;
		
	}
	
	public boolean isHandled()
	{
		return true;
	}
	
	
	public void findEditor()
	{
		// Replaces _editor only when the active editor is a WPEditor; otherwise the value from an
		// earlier call or callback stays in place.
		IEditorPart editor = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		
		if ((editor != null) && (editor instanceof WPEditor))
		{
			_editor = editor;
		}
		
	}
	
	/**
	 * Enables or disables the action according to the selection.
	 */
	public static void setEnabled(IAction actionToEnable, ISelection selection, boolean editable)
	{
		// The global gate in BaseAction takes precedence over every selection rule below.
		if (!BaseAction.canEnable())
		{
			actionToEnable.setEnabled(false);
			return;
			
		}
		//
		// using view menu
		//
		if (selection instanceof TestcaseSelection)
		{
			// testcase selection
			TestcaseSelection testcaseSelection = (TestcaseSelection)selection;
			// The source is compared by identity with the editor's id literal; on a match the
			// selection came from the editor, so enablement depends on that editor being editable.
			if (testcaseSelection._source == "com.dalvinia.plugin.wpicore.editor.WPEditor")
			{
				actionToEnable.setEnabled(checkActiveEditor());
				return;
				
			}
			else if (testcaseSelection._source == "com.dalvinia.plugin.wpicore.navigator.NavigatorView" && editable)
			{
				// if a component of this testcase is loaded in an editor , make sure it is editable before enabling
	    	    IEditorPart editor = EditorManager.getInstance().findEditorFromSelection(selection);
	    	    // A testcase picked in the navigator is enabled when no WPEditor shows it, or when
	    	    // the one that does is editable; callers passing editable=false skip this branch
	    	    // and end up disabled.
	    	    if (editor instanceof WPEditor)
	    	    {
	    	    	actionToEnable.setEnabled(((WPEditor)editor).isEditable());
	    	    }
	    	    else
	    	    {
	    	    	actionToEnable.setEnabled(true);
	    	    }
	    		return;
			}
		}
		// web page selection
		else if (selection instanceof WebPageSelection)
		{
			WebPageSelection pageSelection = (WebPageSelection)selection;
			if (pageSelection._source == "com.dalvinia.plugin.wpicore.editor.WPEditor")
			{
				actionToEnable.setEnabled(checkActiveEditor());
				return;
				
			}
		}
		// transaction selection
		else if (selection instanceof TransactionSelection)
		{
			TransactionSelection transSelection = (TransactionSelection)selection;
			if (transSelection._source == "com.dalvinia.plugin.wpicore.editor.WPEditor")
			{
				actionToEnable.setEnabled(checkActiveEditor());
				return;
				
			}
		}
		//
		// from navigator context menu
		//
		else if (selection instanceof StructuredSelection && !selection.isEmpty())
		{
			// Only the first element is inspected, so a navigator selection that starts with a
			// testcase enables the action whatever follows it.
			Object arr[] = ((IStructuredSelection)selection).toArray();
			if (arr[0] instanceof HTTPTestCase || arr[0] instanceof TestcaseElement)
			{
				actionToEnable.setEnabled(true);
				return;
			}
		}
			
		// Reached for an empty selection, an unknown type, or a known selection type whose source
		// matched no branch above.
		actionToEnable.setEnabled(false);
	}

    

    
    /**
     * Is the active editor an editable WPEditor
     * @return true if the active editor is an editable WPEditor
     */
    private static boolean checkActiveEditor()
    {
	    // A non-WPEditor or a read-only WPEditor yields false.
	    IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (editor instanceof WPEditor && ((WPEditor)editor).isEditable())
		{
		 return true;
		}
		
		return false;
		
    }

}
