package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

/**
 * Abstract: This command is responsible for adding a single field to a DataSet.
 */
public class AddFieldToDataSetCommand extends Command {
    /**
     * Add a field with the specified name.
     */
    public AddFieldToDataSetCommand( DataSet set, String name ) {
        super( "Add field to a DataSet", set.getClass() );
        _set = set;
        _name = name;
    }

    /**
     * Add a field with the specified name and set its values.
     */
    public AddFieldToDataSetCommand( DataSet set, String name, String[] values ) {
        super( "Add field to a DataSet", set.getClass() );
        _set = set;
        _name = name;
        _values = values;
    }

    public void 	execute() throws Exception {
        // The field must exist before setValues can address it by name, so it is added first.
        _set.addField( _name );
        // Null when built with the name-only constructor; the new field then keeps whatever values
        // addField gives it.
        if(_values != null)
            _set.setValues( _name, _values );
        super.execute( new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()) );
    }
    protected void 	doUndo() {
    	// Removing by name also drops any values execute set.
    	_set.removeField( _name );
    }
    
    public boolean 	referencesObject(Object o) {
        return _set.equals(o);
    }
    
    private DataSet _set;
    private String _name;
    private String[] _values;
}
