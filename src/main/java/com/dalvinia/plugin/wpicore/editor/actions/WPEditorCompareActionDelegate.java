/*
 * Builds the compare drop-down for WPEditorCompareAction. createMenu reads the active WPEditor's
 * testcase and appends one item per comparable run. Each item carries its HTTPTestCase as item
 * data so the selection handler can pass it to showComparison. A separator and a revert entry
 * follow.
 */
package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editor.WPEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.internal.Workbench;

public class WPEditorCompareActionDelegate extends WPEditorSortToolbarActionDelegate
{
	/**
	 * The menu supplied at construction; createMenu returns it whatever parent it was asked to
	 * fill.
	 */
	private Menu myMenu;

	public WPEditorCompareActionDelegate(WPEditor editor, Menu menu)
	{
		this._editor = editor;
		this.myMenu = menu;
	}
	
	/**
	 * Adds the testcase and its replays that are not already shown, followed by a revert item.
	 */
	@Override
	public Menu createMenu(Menu parent) 
	{
		
		// Without an active workbench window nothing is added.
		if (Workbench.getInstance().getActiveWorkbenchWindow() == null)
			return myMenu;
		
		IEditorPart editor = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		
		if (editor != null && editor instanceof WPEditor)
		{
			_editor = (WPEditor)editor;
			HTTPTestCase testcase = _editor.getTestcase();
			if (testcase == null)
					return myMenu;
			

			// Example: a testcase with 3 replays, where replay 1 is already shown and the original
			// is not, yields original, replay 0, replay 2, a separator and Revert.
			int num = testcase.getNumberReplays();
			
			// The original testcase is offered only while the editor is not already showing it.
			if (!_editor.showingReplay(testcase))
			{
				// add the original testcase as a replay for comparison
				final MenuItem othertype = new MenuItem(parent, SWT.NONE);	
				othertype.setData(testcase);
				othertype.setText(testcase.getName());
				othertype.addSelectionListener(new SelectionListener()
				{
					public void widgetSelected(SelectionEvent e) 
					{
						// The handler reads the testcase back from the item's data, which was set
						// before the listener was added.
						HTTPTestCase data = (HTTPTestCase)((MenuItem)e.getSource()).getData();
						_editor.showComparison(data);
					}
					public void widgetDefaultSelected(SelectionEvent e) {
						return;
					}
				});
				othertype.setEnabled(true);
			}
			
			for ( int i = 0; i < num; i++ ) 
			{
				final HTTPTestCase r = testcase.getReplayTestcase( i );
				
				// skip over replays that are already being shown
				if (!_editor.showingReplay(r))
				{
					final MenuItem othertype = new MenuItem(parent, SWT.NONE);	
					othertype.setText(r.getName());
					othertype.addSelectionListener(new SelectionListener()
					{
						public void widgetSelected(SelectionEvent e) 
						{
							HTTPTestCase data = (HTTPTestCase)((MenuItem)e.getSource()).getData();
							_editor.showComparison(data);
						}
						public void widgetDefaultSelected(SelectionEvent e) {
						}
					});
					othertype.setEnabled(true);
					othertype.setData(r);
				}
			}
			
			// make separator
			MenuItem sep = new MenuItem(parent, SWT.SEPARATOR);
			sep.setEnabled(false);
			
			// add revert
			MenuItem revert = new MenuItem(parent, SWT.NONE);	
			revert.addSelectionListener(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e) 
				{
					WPEditorRevert action = new WPEditorRevert();
					action.run( action );
				}
				public void widgetDefaultSelected(SelectionEvent e) {
					return;
				}
			});
			// Revert is enabled only while the table manager is showing a difference.
			revert.setEnabled( _editor.getTableManager().isShowingDifference());
			revert.setText(TextFactory.getText("WPEditorRevert.label"));
				
		}
		return myMenu;
		
	}

	public void dispose()
	{
		// Drops the editor reference before the parent class disposes.
		_editor = null;
		super.dispose();
	}
	
}
