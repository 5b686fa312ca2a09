/*
 * Wires the WPEditor toolbar actions into the editor's action bars. The workbench calls init
 * first, and its super call reaches contributeToToolBar, so initializeActions has built the
 * actions array before init assigns global handlers by index. Each later setActiveEditor call
 * switches the key-binding scope and routes the standard edit commands to the editor's own
 * actions. It also passes the editor to every toolbar action that is an editor delegate and points
 * the retargetable selection provider at the editor, or at null when the new editor is not a
 * WPEditor.
 */
package com.dalvinia.plugin.wpicore.editor.actions;

import com.dalvinia.plugin.wpicore.compare.TransactionCompareAction;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.OpenTestcaseReportAction;
import com.dalvinia.plugin.wpicore.selections.RetargetableSelectionProvider;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * Contributes global actions and actions for use when editing.
 */
public class WPEditorActionbarContributor extends EditorActionBarContributor 
{

	/**
	 * The active WPEditor, or null whenever the last activated editor was some other kind.
	 */
	protected WPEditor ed;
	private IAction [] actions;

	// support for retargetable menu
	private final RetargetableSelectionProvider<WPEditor> _retargetable_provider = new RetargetableSelectionProvider<WPEditor>();
	
	public WPEditorActionbarContributor() {
		super();
	}

	/* (non-Javadoc)
	 * Method declared on EditorActionBarContributor
	 */
	public void contributeToToolBar(IToolBarManager toolbarmanager) {
		
		initializeActions();
		
		// add actions 
		for (int i=0; i < actions.length; i++) {
			toolbarmanager.add(actions[i]);
			// Every toolbar action starts out enabled when it is added.
			actions[i].setEnabled(true);
			
		}
		// update(false) refreshes only the items that changed, without forcing a full rebuild.
		toolbarmanager.update(false);
	}

	/* (non-Javadoc)
	 * Method declared on IEditorActionBarContributor
	 */
	public void setActiveEditor(IEditorPart targetEditor) {
		super.setActiveEditor(targetEditor);
		
		// Cleared first so that a non-WPEditor activation leaves ed null, and null is then what
		// reaches the retargetable provider at the end.
		ed = null;
		
		if (targetEditor instanceof WPEditor) {
			ed = (WPEditor) targetEditor;
			
			// Key bindings are scoped to the standalone editor context, and the five edit actions
			// are registered with the key-binding service so their shortcuts reach this editor.
			ed.getEditorSite().getKeyBindingService().setScopes(new String[] {"com.dalvinia.plugin.wpicore.context.editor.standalone"});
			
			// register actions
			ed.getEditorSite().getKeyBindingService().registerAction(ed.getAction("copy"));
			ed.getEditorSite().getKeyBindingService().registerAction(ed.getAction("cut"));
			ed.getEditorSite().getKeyBindingService().registerAction(ed.getAction("undo"));
			ed.getEditorSite().getKeyBindingService().registerAction(ed.getAction("paste"));
			ed.getEditorSite().getKeyBindingService().registerAction(ed.getAction("redo"));
				
			// if we are being the active editor then add our handlers to the global actionbars
			IActionBars actionBars = getActionBars();
			if (actionBars != null) {
						// DELETE is routed to the editor's cut action, so Delete behaves like Cut.
						actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(),ed.getAction("cut"));
						actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(),ed.getAction("undo"));
						actionBars.setGlobalActionHandler( ActionFactory.REDO.getId(), ed.getAction( "redo" ) );
						actionBars.setGlobalActionHandler( ActionFactory.CUT.getId(), ed.getAction( "cut" ) );
						actionBars.setGlobalActionHandler( ActionFactory.COPY.getId(), ed.getAction( "copy" ) );
						actionBars.setGlobalActionHandler( ActionFactory.PASTE.getId(), ed.getAction( "paste" ) );
			}
			
			// toolbar actions
			initializeActions();
			// The array exists after initializeActions, and repeated calls reuse the same action
			// instances.
			IEditorActionDelegate[] action = new IEditorActionDelegate[actions.length];
			for (int i=0; i < action.length;i++)
			{
				// Only actions that implement IEditorActionDelegate are told about the new editor.
				if (actions[i] instanceof IEditorActionDelegate)
				{	
					action[i] = (IEditorActionDelegate)actions[i];
					action[i].setActiveEditor(actions[i],targetEditor);
				}
			}
		}
		
		_retargetable_provider.setSelectionProvider(ed);
		
	}
	

	/**
	 * Register the actions to be used for the Toolbar
	 */
	private void initializeActions()
	{
		// Built once. The order matters because init addresses the actions by position: 0 compare,
		// 2 difference, 3 expand, 4 collapse, 5 sort, 6 report, 7 testcase.
		if (actions == null)
			actions = new IAction[] 
				{
					new WPEditorCompareAction() 
					, new TransactionCompareAction(_retargetable_provider) // special comparison for transactions
					,new WPEditorDifference()  // shows a comparison of objects with numbers/percentages rather than flags for individual objects
					,new WPEditorExpand()
					,new WPEditorCollapse()
					,new WPEditorSortToolbarAction()
					,new OpenTestcaseReportAction()
					,new TestcaseAction()
				};
	}

	
	/* (non-Javadoc)
	 * Method declared in EditorActionBarContributor. Register our actions.
	 */ 
	
	public void init(IActionBars actionbars, IWorkbenchPage page) {
		super.init(actionbars, page);
		
		// Index 1, the transaction compare, gets no global handler here.
		actionbars.setGlobalActionHandler("compareAction", actions[0]);
		actionbars.setGlobalActionHandler("com.dalvinia.plugin.wpicore.editor.actions.WPEditorDifference",actions[2]);
		actionbars.setGlobalActionHandler("expandAction", actions[3]);
		actionbars.setGlobalActionHandler("collapseAction", actions[4]);
		actionbars.setGlobalActionHandler("sortAction", actions[5]);
		actionbars.setGlobalActionHandler("com.dalvinia.plugin.wpicore.editors.reports.testcase.OpenTestcaseReportAction", actions[6]);
		actionbars.setGlobalActionHandler("testcaseAction", actions[7]);
	}
	

}
