package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action implementation to open a repository
 * <p>
 * Calls the current navigator view to do the work
 * 
 * 
 */
public class OpenRepoAction extends NavigatorAction
{
    /** The action sets of plugin.xml create it this way; the label is theirs. */
    public OpenRepoAction() { this(null, AS_PUSH_BUTTON); }

    public OpenRepoAction( String text , int style )
    {
        super( text , style );
        WPImageCache imgCache = WPImageCache.getInstance( );
        // The icon is looked up by file name in the shared image cache.
        setImageDescriptor( imgCache.getImageDescriptor( "repo_open.gif" ) );
    }
    
    /**
     * Triggered from the UI
     */
    public void run( )
    {
        NavigatorManager manager = NavigatorManager.getInstance( );
        // A null view from the manager makes the action a no-op.
        NavigatorView view = manager.getNavigatorView( );
        if( view != null )
        {
            view.handleOpen( );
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
    
    /**
     * Selection changes never alter enablement, so the action stays in whatever state it was
     * created with.
     */
    @Override
    public void selectionChanged( IWorkbenchPart part , ISelection selection )
    {
        // Ignored
    }
}
