/*
 * Sets one DataSet field's values as an undoable command. The constructor turns the field index
 * into a name, execute saves the field's current values before writing the new ones, and doUndo
 * writes the saved values back.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

/**
 * Abstract: Fill the values for the field specified with 'index'.
 */
public class FillDataSetFieldValuesCommand extends Command {
    
	/**
     * Fill the values for field 'index'.
     */
    public FillDataSetFieldValuesCommand( DataSet set, int index, String[] values ) {
        super( "Fill the field values in a DataSet", set.getClass() );
        _set = set;
        // The field name, not the index, is kept, so execute and doUndo both address the field by
        // name.
        _name = set.getField( index );
        _new_values = values;
    }

    public void 	execute() throws Exception {
        // This is captured on every execute, so doUndo restores what the field held just before
        // the latest execute.
        _old_values = _set.getValues( _name );
        _set.setValues( _name, _new_values );

        super.execute( new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()) );
    }

    protected void 	doUndo() {
    	_set.setValues(_name, _old_values);
    }
    
    public boolean 	referencesObject(Object o) {
        return _set.equals(o);
    }

    private DataSet _set;
    private String _name;
    private String[] _old_values;
    private String[] _new_values;
}
