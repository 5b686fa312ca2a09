/*
 * Enables pasting into the navigator tree only when the selection is writable and an open
 * navigator view reports that it allows pasting, and hands the paste itself to that view. Both run
 * entry points end in the same call, and nothing happens when no navigator view is open.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action to paste into the navigator tree.
 * <p>
 * Calls the open navigator view to do the work. Disabled for read-only selections or when the
 * view does not allow pasting.
 * 
 */
public class PasteAction extends NavigatorAction
{
    public PasteAction( String text , int style )
    {
        super( text , style );
        setId( "com.dalvinia.plugin.wpicore.navigator.actions.PasteAction" );
    }
    
    /**
     * Triggered from the UI
     */
    public void run( )
    {
        NavigatorManager manager = NavigatorManager.getInstance( );
        NavigatorView view = manager.findOpenNavigatorView( );
        if( view != null )
        {
            view.handlePaste( );
        }
    }
    
    public void selectionChanged( IWorkbenchPart part , ISelection selection )
    {
        // The read-only test comes first, so a read-only selection disables the action without
        // consulting the manager or the view.
        if( isReadOnly( selection ) )
        {
            setEnabled( false );
            return;
        }
        
        NavigatorManager manager = NavigatorManager.getInstance( );
        // The open-view check guards the pasteAllowed call; the rest of the enabling decision for
        // the selection is left to the manager's enableAction.
        if( manager.findOpenNavigatorView( ) != null
                && manager.getNavigatorView( ).pasteAllowed( ) )
        {
            manager.enableAction( this,
                    selection,
                    true,
                    false,
                    false,
                    false,
                    false );
        }
        else
        {
            setEnabled( false );
        }
    }
    
    @Override
    public void run( IAction action )
    {
        run( );
    }
    
    @Override
    public void selectionChanged( IAction action , ISelection selection )
    {
        // Ignored
    }
}
