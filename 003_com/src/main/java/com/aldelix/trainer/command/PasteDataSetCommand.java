package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;
import com.dalvinia.repository.Repository;

/**
 * Abstract: Provide support for adding a new dataset to the repository.  This command
 * can clone a copy from the clipboard and make that part of the datasets in the repository.
 */
public class PasteDataSetCommand extends Command {

    /**
     * add a cloned copy of a dataset which is currently in the clipboard.
     */
    public PasteDataSetCommand( Repository repository, String name ) {
        super( "Add a DataSet to a Repository", repository.getClass() );
        _repo       = repository;
        // A null dataset marks clipboard mode; execute then makes the copy.
        _new_dataset = null;
        _name        = name;
    }

    /** add a data set to the repository. */
    public PasteDataSetCommand( Repository repository, DataSet set ) {
        super( "Add a DataSet to a Repository", repository.getClass() );
        _repo       = repository;
        // _name stays null in this mode, since the given set is added under its own name.
        _new_dataset = set;
    }

    public void 	execute() throws Exception {
        // The copy is made only on the first execute; a redo re-adds that same copy, so doUndo and
        // referencesObject keep matching it.
        if( _new_dataset == null ) {
            // Cloning a dataset so grab the data set which is in our clipboard and make an exact
            // copy of it.  Then we'll name this dataset with the specified name.
            Object o = getClipboard().get( 0 );
            // A non-DataSet entry is rejected before anything is added to the repository.
            if( ! ( o instanceof DataSet ) ) {
                throw new IllegalArgumentException(
                    "Can't paste a " + o.getClass().getSimpleName() + " into the repository as a dataset"
                );
            }
            _new_dataset = DataSet.copy( (DataSet) o, _name );            
        }
        _repo.addDataset( _new_dataset );
        // The event carries the dataset's class, while the command's target class set in the
        // constructor is the repository's.
        super.execute( new CommandEvent(this, CommandEvent.EXECUTE, _new_dataset.getClass()) );
    }

    protected void 	doUndo() {
    	_repo.removeDataset( _new_dataset );
    }
    
    public boolean 	referencesObject(Object o) {
        return _new_dataset.equals( o );
    }

    private final Repository _repo;
    private String _name;
    private DataSet _new_dataset;
}
