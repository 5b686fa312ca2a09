/*
 * Acts as the menu action for switching to one fixed application mode, with a subclass for each
 * mode. The constructor registers a Refreshable with RefreshManager so the item's checked state
 * follows the current mode after any refresh. When the item becomes checked, run first secures a
 * license through ApplicationModeDialog.chooseLicenseFor and only then sets the mode. It then
 * always re-derives the checked state, so a refused switch leaves the item unchecked.
 */
package com.dalvinia.plugin.wpicore.product;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.privilege.ApplicationMode;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.internal.Workbench;

/**
 * Performs the action of switching application modes.
 *
 */
public class ApplicationModeSwitcher implements IWorkbenchWindowActionDelegate, IActionDelegate2
{
	public ApplicationModeSwitcher( ApplicationMode.Mode mode )
	{
		_mode = mode;
		
		//	Keep the menu item's checked state up to date whenever a refresh is requested.
		//
		_refreshable = new RefreshManager.Refreshable()
		{
			@Override
			public void refreshNow()
			{
				// A refresh before init or run has no action to update yet.
				if (null != _menu_item_action)
				{
					selectionChanged( _menu_item_action, null );
				}
			} };

		RefreshManager.getInstance().addRefreshable( _refreshable );
	}
	
	@Override
	public void run( IAction action )
	{
		_menu_item_action = action;

		// Unchecking an item does nothing beyond the resync below; the remembered mode is
		// overwritten only if one was remembered, so choosing per run stays in effect.
		if ( action.isChecked() )
			if ( ApplicationModeDialog.chooseLicenseFor( Workbench.getInstance().getActiveWorkbenchWindow().getShell(),
					_mode ))
			{
				ApplicationMode.getInstance().setMode( _mode );
				
				//	Only update the remembered mode if one was already remembered.
				//
				if (null != SystemProperties.getInstance().getRememberedApplicationMode())
				{
					SystemProperties.getInstance().setRememberedApplicationMode( _mode );
				}
			}
		
		// The checked state is recomputed from the real current mode, undoing the click when no
		// license was obtained.
		selectionChanged( action, null );
	}
	
	@Override
	public void selectionChanged( IAction action, ISelection selection )
	{
		_menu_item_action = action;

		action.setChecked( ApplicationMode.getInstance().getCurrentMode() == _mode );
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public void init( IWorkbenchWindow window )
	{
	}
	
	@Override
	public void init( IAction action )
	{
		_menu_item_action = action;
		
		selectionChanged( action, null );
	}

	@Override
	public void runWithEvent( IAction action, Event event )
	{
		run( action );
	}
	
	private final ApplicationMode.Mode _mode;
	/**
	 * The last action seen by init, run or selectionChanged, used later by the refresh callback.
	 */
	private IAction _menu_item_action = null;
	private RefreshManager.Refreshable _refreshable = null;
}
