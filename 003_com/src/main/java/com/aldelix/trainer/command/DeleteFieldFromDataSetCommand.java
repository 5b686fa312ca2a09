package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

/**
 * Abstract: Delete a field (and its values) from the provided DataSet.
 */
public class DeleteFieldFromDataSetCommand extends Command {
    /**
     * Will remove the field specified with 'index' from the specified DataSet.
     */
    public DeleteFieldFromDataSetCommand( DataSet set, int index ) {
        super( "Remove field from a DataSet", set.getClass() );
        _set = set;
        // The field name is resolved once here. If fields are reordered later, the same named
        // field is still removed, whatever its index.
        _name = set.getField( index );
    }

    public void 	execute() throws Exception {
        // Grab the values of the field we're removing.  We'll need them to undo this command.
        _values = _set.getValues( _name );

        _set.removeField( _name );
        super.execute( new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()) );
    }

    protected void 	doUndo() {
        // When we undo the original command to delete this field, we must create it again
        // and restore it's original values.
    	_set.addField( _name );
    	// setValues addresses the field by name, so it runs after addField has recreated the
    	// field.
    	_set.setValues( _name, _values );
    }
    
    public boolean 	referencesObject(Object o) {
        return _set.equals( o );
    }

    private DataSet _set;
    private String _name;
    private String[] _values;
}
