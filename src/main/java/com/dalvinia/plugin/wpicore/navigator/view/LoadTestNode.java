/*
 * Top tree node for a repository's load test section: its children are one element per load
 * profile, and each of those holds the profile's results. Incoming adds, removes and selections
 * are sorted by type, so a LoadProfile is handled at this level while a LoadtestResult is routed
 * to the element of its parent profile, found by object identity. Lookups of a profile by name go
 * through the repository, reached via the parent repository node.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * LoadTestNode - top level node for the LOADTEST section.
 * <p>
 * Its children are the load profiles, each holding its results.
 * 
 * 
 */
public class LoadTestNode extends NavContainerElement<LoadProfileElement>
{
    /**
     * Localized label shared by every instance; the node's name is this text, not anything taken
     * from the repository.
     */
    private final static String name = TextFactory.getText( "Load_Configurations" );
    
    /**
     * Create the node and fill it with the repository's load profiles.
     * 
     */
    public LoadTestNode( RepositoryNode parent , WptRepository repo )
    {
        super( name , parent );
        
        buildChildren( repo );
    }
    
    private void buildChildren( Repository repo )
    {
        List<LoadProfile> prof_list = repo.getProfileList( );
        for( LoadProfile prof : prof_list )
        {
            // Each profile element fills itself with its own results while being constructed here,
            // so the whole two-level tree is built at once.
            _children.add( new LoadProfileElement( prof , this ) );
        }
    }
    
    public void clear( )
    {
        super.clear( );
    }
    
    /**
     * Returns true if the given property effects this element's label.
     */
    public boolean isLabelProperty( String property )
    {
        return( false );
    }
    
    public LoadProfile getLoadProfile( String name )
    {
        Repository repo = getRepository( );
        return( repo.getLoadtest( name ) );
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
        view.setSelectedProfile( null );
        view.setSelectedResults( null );
        return( true );
    }
    
    /**
     * Compares with ==, so it finds an element only when the element's name lookup yields the same
     * profile object as the one passed; returns null otherwise.
     */
    private LoadProfileElement findProfile( LoadProfile prof )
    {
        for( LoadProfileElement element : _children )
        {
            if( element.getLoadProfile( ) == prof )
            {
                return( element );
            }
        }
        return( null );
    }
    
    /**
     * @see com.dalvinia.plugin.wpicore.navigator.view.NavContainerElement#addItem(java.lang.Object,
     *      org.eclipse.jface.viewers.TreeViewer)
     */
    @Override
    public void addItem( Object item , TreeViewer viewer )
    {
        if( item instanceof LoadProfile )
        {
            LoadProfile prof = (LoadProfile)item;
            LoadProfileElement name = new LoadProfileElement( prof , this );
            _children.add( name );
            viewer.refresh( this , true );
        }
        else if( item instanceof LoadtestResult )
        {
            LoadtestResult result = (LoadtestResult)item;
            LoadProfileElement element = findProfile( result.getParentProfile( ) );
            if( element == null )
            {
                // A result whose profile has no element yet gets a new profile element here; its
                // constructor already pulls in matching results from the repository, which may
                // include this one.
                element = new LoadProfileElement( result.getParentProfile( ) , this );
                _children.add( element );
            }
            
            // Example: if the new profile element already picked up this result from the
            // repository, findElement returns it, so instead of adding a duplicate the whole node
            // is refreshed to show the new profile.
            if( element.findElement( result ) == null )
            {
                element.addItem( result , viewer );
            }
            else
            {
                viewer.refresh( this , true );
            }
        }
    }
    
    /**
     * @see com.dalvinia.plugin.wpicore.navigator.view.NavContainerElement#removeItem(java.lang.Object,
     *      org.eclipse.jface.viewers.TreeViewer)
     */
    @Override
    public void removeItem( Object item , TreeViewer viewer )
    {
        if( item instanceof LoadProfile )
        {
            LoadProfile prof = (LoadProfile)item;
            // Profiles are removed by name through the shared container logic, which also disposes
            // the element and moves the selection to a neighbour.
            removeByName( prof.getName( ) , viewer );
        }
        else if( item instanceof LoadtestResult )
        {
            LoadtestResult result = (LoadtestResult)item;
            LoadProfileElement element = findProfile( result.getParentProfile( ) );
            if( element != null )
            {
                // A result whose profile has no element in the tree is ignored.
                element.removeItem( result , viewer );
            }
        }
    }
    
    /**
     * @see com.dalvinia.plugin.wpicore.navigator.view.NavigatorElement#setSelection(java.lang.Object,
     *      org.eclipse.jface.viewers.TreeViewer)
     */
    @Override
    public void setSelection( Object item , TreeViewer viewer )
    {
        if( item instanceof LoadProfile )
        {
            LoadProfile prof = (LoadProfile)item;
            selectByName( prof.getName( ) , viewer );
        }
        else if( item instanceof LoadtestResult )
        {
            LoadtestResult result = (LoadtestResult)item;
            LoadProfileElement element = findProfile( result.getParentProfile( ) );
            if( element != null )
            {
                // The profile element's own setSelection decides how the result is matched among
                // its children.
                element.setSelection( item , viewer );
            }
        }
    }
    
    public Object getSelection( )
    {
        // For the properties view this node stands for its repository, not for any single profile.
        return( getRepository( ) );
    }
    
}
