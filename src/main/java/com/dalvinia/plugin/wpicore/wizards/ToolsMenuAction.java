/*
 * Builds a drop-down menu with three tools: the bandwidth test wizard launcher, the repository
 * cleanup launcher and the DNS lookup launcher, each wrapped in an Action for its menu entry.
 * _delegates and _actions are parallel arrays in which index i of one belongs with index i of the
 * other, and selectionChanged depends on that. Window initialisation and disposal are passed to
 * each delegate that supports them, and init(IAction) registers this object as the action's menu
 * creator.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ActionDelegateWrapper;
import com.dalvinia.jface.DropDownSelectionAction;
import com.dalvinia.plugin.wpicore.wizards.bandwidthtest.BandwidthTestWizard;
import com.dalvinia.plugin.wpicore.wizards.bandwidthtest.BandwidthTestWizardLauncher;
import com.dalvinia.plugin.wpicore.wizards.cleanup.CleanupWizardLauncher;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/*
 * WPI Core action which displays a drop-down menu for the WPT Toolbelt.
 */
public class ToolsMenuAction
	extends DropDownSelectionAction
{
	private final IActionDelegate[] _delegates;
	private final IAction[] _actions;

	public ToolsMenuAction()
	{
		BandwidthTestWizardLauncher btLauncher = new BandwidthTestWizardLauncher();
		CleanupWizardLauncher cleanupLauncher = new CleanupWizardLauncher();
		DNSLookupLauncher dnsLauncher = new DNSLookupLauncher();
		// The order must match _actions, built below, because selectionChanged pairs the two
		// arrays by index.
		_delegates = new IActionDelegate[]{ btLauncher, cleanupLauncher, dnsLauncher };
		WPImageCache imgCache = WPImageCache.getInstance();

		Action btAction = new ActionDelegateWrapper( btLauncher );
		btAction.setText( BandwidthTestWizard.TITLE );
		btAction.setImageDescriptor( imgCache.getImageDescriptor(
				"BandwidthWizard.png" ) );

		Action cleanupAction = new ActionDelegateWrapper( cleanupLauncher );
		cleanupAction.setText( TextFactory.getText( "Cleanup_Repo" ) );

		Action dnsAction = new ActionDelegateWrapper( dnsLauncher );
		dnsAction.setText( TextFactory.getText( "DNS_Lookup" ) );

		_actions = new IAction[]{ btAction, cleanupAction, dnsAction };
	}

	/** Populates the dropdown menu item. */
	@Override
	protected void populateMenu( Menu menu )
	{
		for( IAction action : _actions )
		{
			ActionContributionItem item = new ActionContributionItem( action );
			// An index of -1 appends each entry, so the menu keeps the order of _actions.
			item.fill( menu, -1 );
		}
	}

	public void init( IWorkbenchWindow window )
	{
		for( IActionDelegate delegate : _delegates )
		{
			if( delegate instanceof IWorkbenchWindowActionDelegate )
				( (IWorkbenchWindowActionDelegate)delegate ).init( window );
		}
	}

	public void selectionChanged( IAction action, ISelection selection )
	{
		for( int i = 0; i < _delegates.length; i++ )
		{
			// Each delegate is given its own wrapper action, not the action passed in.
			_delegates[i].selectionChanged( _actions[i], selection );
		}
	}

	@Override
	public void init( IAction action )
	{
		action.setMenuCreator( this );
	}

	@Override
	public void dispose()
	{
		super.dispose();

		for( IActionDelegate delegate : _delegates )
		{
			// IActionDelegate2 is checked first, so a delegate that implements both interfaces is
			// disposed once.
			if( delegate instanceof IActionDelegate2 )
				( (IActionDelegate2)delegate ).dispose();
			else if( delegate instanceof IWorkbenchWindowActionDelegate )
				( (IWorkbenchWindowActionDelegate)delegate ).dispose();
		}
	}
}
