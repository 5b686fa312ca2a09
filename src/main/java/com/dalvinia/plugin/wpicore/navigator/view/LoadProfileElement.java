/*
 * Tree node for one load profile whose children are the load test results belonging to that
 * profile. At construction it scans the repository's result list and wraps each result whose
 * parent profile is this very profile instance; later results are added one at a time. It stores
 * only the profile's name and asks the parent load test node for the profile by that name when
 * needed. Selecting it makes the profile the view's current choice, and opening it starts the load
 * test configuration editor.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PartInitException;

/**
 * Wrapper for a LoadProfile.
 * 
 */
public class LoadProfileElement extends NavContainerElement<LoadTestResultsElement>
{
    /**
     * Create the element and fill it with the results belonging to the profile.
     * 
     */
    public LoadProfileElement( LoadProfile prof , LoadTestNode parent )
    {
        super( prof.getName( ) , parent );
        
        // buildChildren runs after the super constructor has set the parent, because getRepository
        // reaches the repository through that parent.
        buildChildren( prof );
    }
    
    public void clear( )
    {
        super.clear( );
    }
    
    private void buildChildren( LoadProfile prof )
    {
        Repository repo = getRepository( );
        List<LoadtestResult> results = repo.getTestResultList( );
        for( LoadtestResult result : results )
        {
            // Matching is by identity, so a result counts only if its parent profile is the same
            // object that was passed in, not merely an equal one.
            if( result.getParentProfile( ) == prof )
            {
                addItem( result );
            }
        }
    }
    
    /**
     * Identity search the load test node uses to avoid adding a result twice; returns null when
     * the result has no element here.
     */
    LoadTestResultsElement findElement( LoadtestResult result )
    {
        for( LoadTestResultsElement element : _children )
        {
            if( element.getResult( ) == result )
            {
                return( element );
            }
        }
        return( null );
    }
    
    public Image getImage( )
    {
        return( getReadOnlyImage( "loadtest-config.gif" , "loadtest-config-readonly.gif" ) );
    }
    
    /**
     * Returns true if the given property effects this element's label.
     */
    public boolean isLabelProperty( String property )
    {
        return false;
    }
    
    public Object getSelection( )
    {
        return( getLoadProfile( ) );
    }
    
    /**
     * Find the root node and it will give me the repo.
     * 
     * @return the Repository object I represent
     */
    public Repository getRepository( )
    {
        NavContainerElement<LoadProfileElement> parent = (NavContainerElement<LoadProfileElement>)_parent;
        return( parent.getRepository( ) );
    }
    
    public LoadProfile getLoadProfile( )
    {
        LoadTestNode parent = (LoadTestNode)_parent;
        // Each call repeats the lookup by name, so the profile returned is whatever the repository
        // holds under that name now.
        return( parent.getLoadProfile( _name ) );
    }
    
    /**
     * @see com.dalvinia.plugin.wpicore.navigator.view.NavigatorElement#select()
     */
    @Override
    public boolean select( )
    {
        NavigatorManager manager = NavigatorManager.getInstance( );
        NavigatorView view = manager.getNavigatorView( );
        
        view.setSelectedRepository( getRepository( ) );
        view.setSelectedTestcase( null );
        view.setSelectedDataset( null );
        view.setSelectedProfile( getLoadProfile( ) );
        view.setSelectedResults( null );
        return( true );
    }
    
    public void addItem( LoadtestResult result )
    {
        LoadTestResultsElement item = new LoadTestResultsElement( result , this );
        _children.add( item );
    }
    
    /**
     * @see com.dalvinia.plugin.wpicore.navigator.view.NavContainerElement#addItem(java.lang.Object,
     *      org.eclipse.jface.viewers.TreeViewer)
     */
    public void addItem( Object item , TreeViewer viewer )
    {
        addItem( (LoadtestResult)item );
        // The untyped entry point casts the item, so it must be a LoadtestResult, and refreshes
        // this node so the new child is shown.
        viewer.refresh( this , true );
    }
    
    public void processSelection( )
    {
        try
        {
            EditorManager.getInstance( ).openLoadtestConfigEditor( true ,
                    getRepository( ) ,
                    getLoadProfile( ) );
        }
        catch( PartInitException e )
        {
            Debug.log.out( "LoadProfileElement.processSelection() -" , e );
        }
    }
    
}
