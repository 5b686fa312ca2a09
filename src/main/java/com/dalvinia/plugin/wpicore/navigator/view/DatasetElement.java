/*
 * Tree leaf for one dataset of a repository: it keeps only the dataset's name and looks the
 * dataset up in the repository each time it is asked for it. Selecting it records the repository
 * and the dataset as the view's current choice, and opening it starts the dataset editor for the
 * repository's file path and that name.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.param.DataSet;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorInput;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PartInitException;

/**
 * Wrapper for a DataSet
 * 
 * 
 */
public class DatasetElement extends NavigatorElement
{
    public DatasetElement( DataSet data , DatasetNode parent )
    {
        super( data.getName( ) , parent );
    }
    
    @Override
    public void clear( )
    {
        // no children
    }
    
    public Image getImage( )
    {
        return( getReadOnlyImage( "dataset.gif" , "dataset-readonly.gif" ) );
    }
    
    /**
     * Returns true if the given property effects this element's label.
     */
    public boolean isLabelProperty( String property )
    {
        return( false );
    }
    
    public DataSet getDataSet( )
    {
        Repository repo = getRepository( );
        // The lookup is by the name captured at construction, so the result follows whatever the
        // repository holds under that name at the time of the call.
        return( repo.getDataset( _name ) );
    }
    
    public Object getSelection( )
    {
        return( getDataSet( ) );
    }
    
    /**
     * Open an editor
     */
    public void processSelection( )
    {
        Repository repo = getRepository( );
        try
        {
            getView( ).getViewSite( ).getPage( ).openEditor(
                    new DatasetEditorInput( repo.getFilePath( ) , _name ) ,
                    "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor" );
        }
        catch( PartInitException e )
        {
            // A failure to open the editor is only logged, and the tree and selection are left as
            // they were.
            Debug.log.out( "DatasetElement.processSelection(): Unable to create part: " , e );
        }
    }
    
    /**
     * Notify the manager that this one was selected.
     */
    public boolean select( )
    {
        NavigatorManager manager = NavigatorManager.getInstance( );
        NavigatorView view = manager.getNavigatorView( );
        
        view.setSelectedRepository( getRepository( ) );
        // Clearing testcase, profile and results leaves the dataset as the only specific item the
        // view has selected.
        view.setSelectedTestcase( null );
        view.setSelectedDataset( getDataSet( ) );
        view.setSelectedProfile( null );
        view.setSelectedResults( null );
        return( true );
    }
    
}
