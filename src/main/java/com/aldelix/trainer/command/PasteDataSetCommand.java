/*
 * Adds a DataSet to a Repository as an undoable command, either a given set or a renamed copy of
 * the first clipboard element.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;
import com.dalvinia.repository.Repository;

public class PasteDataSetCommand extends Command {
    private final Repository _repo;
    private       String     _name;
    private       DataSet    _new_dataset;

    public PasteDataSetCommand(Repository repo,DataSet dataset) {
        super("Add a DataSet to a Repository",repo.getClass());
        _repo        = repo;
        _new_dataset = dataset;
    }

    public PasteDataSetCommand(Repository repo,String new_name) {
        super("Add a DataSet to a Repository",repo.getClass());
        _repo        = repo;
        _new_dataset = null;
        _name        = new_name;
    }

    public void execute() throws Exception {
        // The copy is made only on the first run and then kept, so a redo adds the same set again
        // instead of a new copy.
        if(_new_dataset == null) {
            Object paste_obj = getClipboard().get(0);
            // Anything other than a DataSet in the first clipboard slot is rejected before the
            // repository changes.
            if(!(paste_obj instanceof DataSet)) throw new IllegalArgumentException("Can't paste a " + paste_obj.getClass().getSimpleName() + " into the repository as a dataset");
            _new_dataset = DataSet.copy((DataSet)paste_obj,_name);
        }
        _repo.addDataset(_new_dataset);
        // The event is sent only after the set has been added.
        super.execute(new CommandEvent(this,CommandEvent.EXECUTE,_new_dataset.getClass()));
    }

    protected void doUndo() {
        _repo.removeDataset(_new_dataset);
    }

    public boolean referencesObject(Object o) {
        return _new_dataset.equals(o);
    }
}
