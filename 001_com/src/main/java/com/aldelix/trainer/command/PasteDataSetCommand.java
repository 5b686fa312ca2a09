/*
 * Adds a data set to a repository. With the first constructor the set is given directly. With the
 * second it starts as null, and the first execute builds it as a copy of the first clipboard item
 * under the new name.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;
import com.dalvinia.repository.Repository;

/**
 * Add a DataSet to a repository, either a given one or a renamed copy of the
 * DataSet on the internal clipboard.
 */
public class PasteDataSetCommand extends Command {

    private final Repository _repo;
    private String _name;
    private DataSet _new_dataset;

    public PasteDataSetCommand(Repository repo, DataSet dataset) {
        super("Add a DataSet to a Repository", repo.getClass());
        _repo = repo;
        _new_dataset = dataset;
    }

    public PasteDataSetCommand(Repository repo, String new_name) {
        super("Add a DataSet to a Repository", repo.getClass());
        _repo = repo;
        _new_dataset = null;
        _name = new_name;
    }

    @Override
    public void execute() throws Exception {
        // After the first execute the copy is kept, so re-executing after an undo adds that same
        // copy again instead of copying the clipboard a second time.
        if (_new_dataset == null) {
            Object paste_obj = getClipboard().get(0);
            if (paste_obj instanceof DataSet) {
                _new_dataset = DataSet.copy((DataSet) paste_obj, _name);
            } else {
                // A clipboard item that is not a DataSet throws, and nothing is added to the
                // repository.
                throw new IllegalArgumentException("Can't paste a " + paste_obj.getClass().getSimpleName()
                        + " into the repository as a dataset");
            }
        }
        _repo.addDataset(_new_dataset);
        // The event names the class of the set just added and is sent only after the add succeeds.
        super.execute(new CommandEvent(this, CommandEvent.EXECUTE, _new_dataset.getClass()));
    }

    @Override
    protected void doUndo() {
        _repo.removeDataset(_new_dataset);
    }

    @Override
    public boolean referencesObject(Object o) {
        return _new_dataset.equals(o);
    }
}
