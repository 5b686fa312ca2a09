package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iElement;
import com.aldelix.model.iSet;
import com.aldelix.util.iCloneable;

import java.util.Vector;

/**
 * Inserts clones of the clipboard elements rather than the elements themselves, so the clipboard
 * can be pasted again.
 */
public class SetPasteCommand extends Command
{
    /**
     * @param set the set to paste into
     * @param indexes the selected indexes; the last one is the paste location
     * @param bAfter whether to paste after the location instead of before it
     */
    public SetPasteCommand(iSet set, int[] indexes, boolean bAfter)
    {
        super("Paste URL", iElement.class);
        _set = set;
        _indexes = indexes;

        _bAfter = bAfter;
    }

    @Override
    public void execute() throws Exception
    {
        Vector vecObjects = getClipboard();

        _vecPasted = new Vector(vecObjects.size());

        int iLocation = -1;

        // Only the last selected index is used. An empty array throws here, and a negative index
        // appends to the end of the set.
        iLocation = _indexes[_indexes.length - 1];

        // At a location, every clone goes in at the same position, working from the clipboard's end, so
        // they keep clipboard order: [a, b] at 3 gives a at 3 and b at 4. Appends work from its start.
        for (int i = vecObjects.size()-1; i >= 0; i--)
        {
            iElement entry = (iElement)vecObjects.elementAt(iLocation < 0 ? vecObjects.size() - 1 - i : i);

            // Every clipboard entry must implement iCloneable, or this cast throws
            // ClassCastException.
            iCloneable iCanClone = (iCloneable)entry;

            iElement eleNew = (iElement)iCanClone.clone();

            //keep track of the objects for undo
            _vecPasted.addElement(eleNew);

            if (iLocation < 0)
                _set.addElement(eleNew);
            else
            {
                if (_bAfter)
                    _set.addElement(eleNew, iLocation + 1);
                else
                    _set.addElement(eleNew, iLocation);
            }
        }

        super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
    }

    protected void doUndo()
    {
        // Undo removes each pasted clone by element, not by index.
        for (int i = 0; i < _vecPasted.size(); i++)
            _set.removeElement((iElement)_vecPasted.elementAt(i));
    }

    /* (non-Javadoc)
     * @see com.aldelix.command.Command#referencesObject(java.lang.Object)
     */
    public boolean referencesObject(Object o) 
    {
        if(_set == o)
            return true;
        if(_vecPasted.contains(o))
            return true;
        else
            return false;
    }

    private iSet _set;

    private Vector _vecPasted;

    private int[] _indexes;

    private boolean _bAfter = false;

}
