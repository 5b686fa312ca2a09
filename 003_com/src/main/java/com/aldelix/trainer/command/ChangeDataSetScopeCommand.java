package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

/**
 * Abstract: Change the scope (sharable, reusability, lifespan) attributes in a data set.
 */
public class ChangeDataSetScopeCommand extends Command {
    /**
     * Change the scope.  Supply the lifespan, sharable, and reusable settings we want to change.
     */
    public ChangeDataSetScopeCommand( DataSet set, int lifespan, boolean sharable, boolean reusable ) {
        super( "Change DataSet Scope", set.getClass() );
        _set = set;
        _new_scope = new Scope( lifespan, sharable, reusable );
    }

    /**
     * Old scope is captured on every execute, so a redo records the state just before it and undo
     * returns to that.
     */
    public void 	execute() throws Exception {
        // Remember our old scope attributes so we can undo our changes.
        _old_scope = new Scope( _set.getLifespan(), _set.isSharable(), _set.isReusable() );

        // Set the new attributes for our scope.
        _set.setLifespan( _new_scope._lifespan );
        // Setter order is lifespan, reusable, sharable, and doUndo applies them in that same
        // order.
        _set.setReusable( _new_scope._reusable );
        _set.setSharable( _new_scope._sharable );
        super.execute( new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()) );
    }

    protected void 	doUndo() {
    	// Restore the dataset to its previous scope attributes.
        _set.setLifespan( _old_scope._lifespan );
        _set.setReusable( _old_scope._reusable );
        _set.setSharable( _old_scope._sharable );
    }
    
    public boolean 	referencesObject(Object o) {
        // The call is made on o, so o must not be null here.
        return o.equals( _set );
    }

    DataSet _set;
    Scope _new_scope;
    Scope _old_scope;
}
