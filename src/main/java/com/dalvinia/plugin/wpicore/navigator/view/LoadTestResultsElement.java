package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PartInitException;

/**
 * Wrapper for a Loadtest Results.
 * <p>
 * The information needed to open an editor is already in the LoadtestResult instance. So other
 * than being put on the tree, there isn't very much to do in this object.
 * 
 */
public class LoadTestResultsElement extends NavigatorElement
{
    private LoadtestResult _result;
    
    /**
     * Create the element for the given result.
     * 
     */
    public LoadTestResultsElement( LoadtestResult result , LoadProfileElement parent )
    {
        // The label is taken from the result's name once, at creation.
        super( result.getName( ) , parent );
        
        _result = result;
    }
    
    public void clear( )
    {
        // select and processSelection depend on _result, so they must not be used after clear or
        // dispose.
        _result = null;
    }
    
    public Image getImage( )
    {
        return( getReadOnlyImage( "loadtest.gif" , "loadtest-readonly.gif" ) );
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
        return( getResult( ) );
    }
    
    public LoadtestResult getResult( )
    {
        return( _result );
    }
    
    /**
     * Clean up.
     */
    public void dispose( )
    {
        super.dispose( );
        _result = null;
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
        // Only the results selection and the repository stay set; the rest are cleared.
        view.setSelectedResults( _result );
        return( true );
    }
    
    @Override
    public void processSelection( )
    {
        Repository repo = getRepository( );
        try
        {
            // Complete results open the report editor, and incomplete ones open the live results
            // editor.
            if( _result.isComplete( ) )
            {
                EditorManager.getInstance( ).openLoadTestReportEditor( repo ,
                        _result );
            }
            else
            {
                EditorManager.getInstance( ).openLoadtestResultsEditor( repo ,
                        _result );
            }
        }
        catch( PartInitException e )
        {
            Debug.log.out( "LoadTestResultsElement.processSelection()" , e );
        }
    }
    
}
