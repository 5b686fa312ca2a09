package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * TreeElement type to represent the DataSets.
 * 
 */
public class DatasetNode extends NavContainerElement<DatasetElement>
{
    /**
     * The label is resolved once, when the class loads.
     */
    private final static String name = TextFactory.getText( "Datasets" );
    
    /**
     * Create the node and fill it with the repository's datasets.
     * 
     * @param parent the repository node this one belongs to.
     */
    public DatasetNode( RepositoryNode parent , WptRepository repo )
    {
        super( name , parent );
        
        // Children are filled during construction. Null entries in the repository's dataset list
        // are skipped.
        buildChildren( repo );
    }
    
    private void buildChildren( Repository repo )
    {
        List<DataSet> t_list = repo.getDatasetList( );
        for( DataSet test : t_list )
        {
            if( test != null )
            {
                _children.add( new DatasetElement( test , this ) );
            }
        }
    }
    
    /**
     * Returns true if the given property effects this element's label.
     */
    public boolean isLabelProperty( String property )
    {
        return( false );
    }
    
    /**
     * Properties view will use the selected item.
     */
    public Object getSelection( )
    {
        return( getRepository( ) );
    }
    
    /**
     * Find the root node and it will give me the repo.
     * 
     * @return the Repository object I represent
     */
    public Repository getRepository( )
    {
        // The parent is always a RepositoryNode, because that is the only parent type the
        // constructor accepts.
        RepositoryNode node = (RepositoryNode)_parent;
        return node.getRepository( );
    }
    
    /**
     * @see com.dalvinia.plugin.wpicore.navigator.view.NavigatorElement#select()
     */
    @Override
    public boolean select( )
    {
        NavigatorManager manager = NavigatorManager.getInstance( );
        NavigatorView view = manager.getNavigatorView( );
        
        // Selecting this node keeps only the repository set and clears every narrower selection.
        view.setSelectedRepository( getRepository( ) );
        view.setSelectedTestcase( null );
        view.setSelectedDataset( null );
        view.setSelectedProfile( null );
        view.setSelectedResults( null );
        return( true );
    }
    
    /**
     * @see com.dalvinia.plugin.wpicore.navigator.view.NavContainerElement#addItem(java.lang.Object,
     *      org.eclipse.jface.viewers.TreeViewer)
     */
    @Override
    public void addItem( Object item , TreeViewer viewer )
    {
        DataSet ds = (DataSet)item;
        DatasetElement name = new DatasetElement( ds , this );
        // No duplicate check is made, so adding the same dataset twice gives two children.
        _children.add( name );
        viewer.refresh( this , true );
    }
    
    /**
     * @see com.dalvinia.plugin.wpicore.navigator.view.NavContainerElement#removeItem(java.lang.Object,
     *      org.eclipse.jface.viewers.TreeViewer)
     */
    @Override
    public void removeItem( Object item , TreeViewer viewer )
    {
        DataSet ds = (DataSet)item;
        Iterator<DatasetElement> iter = _children.iterator( );
        while( iter.hasNext( ) )
        {
            DatasetElement element = iter.next( );
            // Children are matched by name, not by object identity.
            if( element.getFullText( ).equals( ds.getName( ) ) )
            {
                iter.remove( );
                
                // The top visible item and its index are captured before the refresh, because the
                // refresh rebuilds the tree items.
                Tree table = viewer.getTree( );
                TreeItem top = table.getTopItem( );
                int index = table.indexOf( top );
                
                viewer.refresh( this , false );
                // If the removed element was not at the top, the same top item is restored.
                // Otherwise its item was disposed by the refresh, and the view scrolls to the
                // top-level item just above its old position, when there is one.
                if( !top.isDisposed( ) && top.getData( ) != element )
                {
                    table.setTopItem( top );
                }
                else if( index > 0 )
                {
                    table.setTopItem( table.getItem( index - 1 ) );
                }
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
        DataSet ds = (DataSet)item;
        Iterator<DatasetElement> iter = _children.iterator( );
        while( iter.hasNext( ) )
        {
            DatasetElement element = iter.next( );
            if( element.getFullText( ).equals( ds.getName( ) ) )
            {
                // Only the first child with a matching name is selected.
                viewer.setSelection( new StructuredSelection( element ) );
                break;
            }
        }
    }
}
