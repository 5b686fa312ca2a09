package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Navigator action that hands its work to the open navigator view's reset of a testcase's Pro content.
 */
public class ObliterateAction extends NavigatorAction
{
    
    /** The action sets of plugin.xml create it this way; the label is theirs. */
    public ObliterateAction() { this(null, AS_PUSH_BUTTON); }

    /**
     * Text and style pass straight to NavigatorAction; the id is set here so the action can be
     * found by that id.
     */
    public ObliterateAction( String text , int style )
    {
        super( text , style );
        setId( "com.dalvinia.plugin.wpicore.navigator.actions.ObliterateAction" );
    }
    
    /**
     * Triggered from the UI
     */
    public void run( )
    {
        NavigatorManager manager = NavigatorManager.getInstance( );
        // With no navigator view open, running the action does nothing.
        NavigatorView view = manager.findOpenNavigatorView( );
        if( view != null )
        {
            view.handleObliterate( );
        }
    }
    
    public void selectionChanged( IWorkbenchPart part , ISelection selection )
    {
        NavigatorManager manager = NavigatorManager.getInstance( );
        // Enablement is left to the manager, which gets this action, the selection and five fixed
        // flags.
        manager.enableAction( this,
                selection,
                false,
                true,
                true,
                true,
                false );
    }
    
    @Override
    public void run( IAction action )
    {
        // The IAction overload delegates to run(), so both entry points behave the same.
        run( );
    }
    
    @Override
    public void selectionChanged( IAction action , ISelection selection )
    {
        // Ignored
    }
    
}
