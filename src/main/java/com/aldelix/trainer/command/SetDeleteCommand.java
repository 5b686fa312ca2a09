package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iElement;
import com.aldelix.model.iSet;

import java.util.Vector;

/**
 * Removes the elements at the given indexes from the set and keeps them in _vecDeleted so undo can
 * put them back.
 */
public class SetDeleteCommand extends Command
{
    /**
     * @param set the set to delete from
     * @param indexes the indexes of the elements to delete
     */
    public SetDeleteCommand(iSet set, int[] indexes)
    {
        super("Delete", iElement.class);
        _set = set;
        _indexes = indexes;
    }

    @Override
    public void execute() throws Exception
    {
        //disconnect the objects from the set
        for (int i = 1; i <= _indexes.length; i++)
        {
            // Removing from the last index first keeps the lower indexes valid, provided _indexes
            // is ascending. For {1, 4}, element 4 is removed before element 1.
            Object eleDelete = _set.elementAt(_indexes[_indexes.length - i]);

            delete(eleDelete);
        }

        super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
    }

    protected void delete(Object eleDelete)
    {
        _vecDeleted.addElement(eleDelete);

        _set.removeElement(eleDelete);
    }

    public void prepare() {  }

    public void running() { }

    public void finish() {   }

    protected void doUndo()
    {
        //Build the original list
        for (int i = 1; i <= _indexes.length; i++)
        {
            // _vecDeleted is in reverse index order, so reading it from its end pairs each element
            // with _indexes[i-1]. For {1, 4}, _vecDeleted is [e4, e1], so e1 goes back at 1 and
            // then e4 at 4.
            iElement ele = (iElement)_vecDeleted.elementAt(_indexes.length - i);
            int index = _indexes[i-1];

            //add the element back to the set
            _set.addElement(ele, index);

            //restore state
            restore(ele);
        }
    }

    /**
     * Hook for subclasses, called after each element is added back.
     */
    protected void restore(iElement ele)
    {
    }

    /* (non-Javadoc)
     * @see com.aldelix.command.Command#referencesObject(java.lang.Object)
     */
    public boolean referencesObject(Object o)
    {
        if(_set == o)
            return true;
        if(_vecDeleted.contains(o))
            return true;
        else
            return false;
    }

    protected iSet _set;

    /**
     * Rows to delete
     */
    protected int[] _indexes;

    /**
     * Objects deleted
     */
    protected Vector _vecDeleted = new Vector();
}
