/*
 * An Eclipse editor part that shows one repository dataset in a DatasetEditorPane with undo and
 * redo. init accepts only DatasetEditorInput, and setInput names the tab and tooltip after it.
 * createPartControl builds the operation context and undo/redo actions before calling the
 * superclass; createControl passes that same context to the pane. refresh lets DatasetEditDialog
 * redraw the table after field changes, and dispose releases the actions and context.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryElementEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.operations.UndoRedoActionGroup;

public class DatasetEditor extends BaseRepositoryElementEditor
{
    private DatasetEditorPane _pane;

    private UndoRedoActionGroup _undo_actions;
        
    private OperationSupport _operation_context;
    

    /**
     * The same ID string that DatasetEditDialog uses to open this editor.
     */
    public static final String                      ID                  = "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor";

    public DatasetEditor()
    { super();  // do nothing
    }
        

    /**
     * Any input type other than DatasetEditorInput is rejected with a PartInitException naming its
     * class.
     */
    public void init( IEditorSite site, IEditorInput input ) throws PartInitException 
    {
        if( !( input instanceof DatasetEditorInput )){
            throw new PartInitException( "Non dataset input: " + Utils.lookupClass(input));
        }        
        setSite(site);
        setInput(input);
    }

    protected void setInput( IEditorInput input )
    {
        DatasetEditorInput editorInput = ( DatasetEditorInput ) input;
        
        super.setInput( input );
        
        setPartName(editorInput.getDatasetName());
        setTitleToolTip(editorInput.getToolTipText());
    }
    
    
    public void createPartControl( Composite parent )
    {
        IEditorSite site = getEditorSite();
        
        // Setup the undo/redo operation support context
        _operation_context = new OperationSupport(site.getWorkbenchWindow().getWorkbench())
        {
            protected IShellProvider getShellProvider()
            { return DatasetEditor.this.getSite();
            }
            @ Override
            protected IProgressMonitor getProgressMonitor()
            {
                IProgressMonitor monitor = null;
                // Get the progress monitor for the operation
                IStatusLineManager statusMgr = DatasetEditor.this.getEditorSite().getActionBars().getStatusLineManager();
                if( (statusMgr != null) ) {
                    monitor = statusMgr.getProgressMonitor();
                }
                return monitor;
            }
        };
        
        // Setup undo/redo actions
        _undo_actions = new UndoRedoActionGroup( site, _operation_context.getUndoContext(), true );
        // Retarget actions
        _undo_actions.fillActionBars(site.getActionBars());
        
        
        super.createPartControl( parent);
    }
    
    
    protected Control createControl( Composite parent, Repository repository )
    {
        DatasetEditorInput input = ( DatasetEditorInput ) getEditorInput();            
        // The dataset is looked up by the input's name; when it is not found, a message naming the
        // dataset and the repository path is shown in place of the pane.
        DataSet dataset = repository.getDataset(input.getDatasetName());
        if( dataset == null ) {
            return setNoDataMessage(TextFactory.getText("BaseDatasetEditor.message.not_found", new Object[]{input.getDatasetName(), repository.getFilePath()}));
        }
        
        closeWhenItemRemoved(repository, dataset);
        
        _pane = new DatasetEditorPane(_operation_context, parent, repository, dataset);
        return _pane.getControl();
    }

    /**
     * Does nothing until createControl has built a pane.
     */
    public void refresh(){
    	if( _pane != null ){
    		_pane._table.refreshDataset();
    	}
    }
    
    /**
     * Fields are nulled after disposal, so a repeated call skips them before the superclass
     * disposes the rest.
     */
    public void dispose() {
        // Dispose undo redo
        if( _undo_actions != null ) {
            _undo_actions.dispose();
            _undo_actions = null;
        }
        // Dispose operation context
        if( _operation_context != null ){
            _operation_context.dispose();
            _operation_context = null;
        }
        super.dispose();
    }
}
