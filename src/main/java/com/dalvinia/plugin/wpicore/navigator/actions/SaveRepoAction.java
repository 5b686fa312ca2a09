package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action implementation to save repo changes.
 * <p>
 * Calls the current navigator view to do the work
 * 
 * 
 */
public class SaveRepoAction extends NavigatorAction
{
    /** The action sets of plugin.xml create it this way; the label is theirs. */
    public SaveRepoAction() { this(null, AS_PUSH_BUTTON); }

    public SaveRepoAction( String text , int style )
    {
        super( text , style );
        WPImageCache imgCache = WPImageCache.getInstance( );
        setImageDescriptor( imgCache.getImageDescriptor( "save.gif" ) );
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
            view.handleSave( );
        }
    }
    
    /**
     * Check the state of the system to decide if saving is allowed at this time.
     * 
     * @return true if the application is idle or load testing
     */
    public static boolean permitSaveNow( )
    {
        // Saving is permitted only in the IDLE and LOADTESTING states. Every other AppState value
        // blocks it.
        AppState state = AppStateMonitor.getInstance( ).getState( );
        if( state == AppState.IDLE || state == AppState.LOADTESTING )
        {
            return( true );
        }
        
        return( false );
    }
    
    /**
     * Generate a context sensitive tract on whether or not Save can be done.
     */
    @Override
    public boolean checkState( )
    {
        // The application state is sampled only when this is called. A later state change has no
        // effect on enablement until the next selection event.
        return( permitSaveNow( ) );
    }
    
    @Override
    public void run( IAction action )
    {
        run( );
    }
    
    @Override
    public void selectionChanged( IAction action , ISelection selection )
    {
        // This overload updates the passed IAction rather than this action, using the same rule as
        // the workbench-part overload below.
        if( checkState( ) == false )
        {
            action.setEnabled( false );
        }
        else
        {
            NavigatorManager manager = NavigatorManager.getInstance( );
            manager.enableAction( action,
                    selection,
                    true,
                    false,
                    false,
                    false,
                    false );
        }
        
    }
    
    @Override
    public void selectionChanged( IWorkbenchPart part , ISelection selection )
    {
        // This applies the same state check as above, but to this action itself.
        if( checkState( ) == false )
        {
            setEnabled( false );
        }
        else
        {
            NavigatorManager manager = NavigatorManager.getInstance( );
            manager.enableAction( this,
                    selection,
                    true,
                    false,
                    false,
                    false,
                    false );
        }
    }
    
}
