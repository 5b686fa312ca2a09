package com.aldelix.trainer.command;

import com.aldelix.model.iElement;
import com.aldelix.model.iSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SetLoadProfiles;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * <code>DeleteTestCaseCommand</code> removes TestCase elements from TestCaseList
 * remembering profiles of TestCases to restore them at Undo
 */
public class DeleteTestCaseCommand extends SetDeleteCommand
{
    /**
     * Creates a new <code>DeleteTestCaseCommand</code> instance
     * @param s iSet to remove elements from
     * @param indexes int[] indexes of elements to be removed
     * @param profiles SetLoadProfiles reference to LoadProfiles
     */
    public DeleteTestCaseCommand(iSet s, int[] indexes, SetLoadProfiles profiles)
    {
        super(s, indexes);
        setUndoable(true);
        _profiles = profiles;
    }

    /**
     * Removes references to a TestCase to be removed from the Profiles
     * @param o TestCase to be removed
     */
    protected void delete(Object o)
    {
        // _configurations is passed so each profile can record what it removes; restore() reads
        // those entries back.
        for (Enumeration e = _profiles.elements(); e.hasMoreElements(); )
        {
            ((LoadProfile) e.nextElement()).commandRemove((HTTPTestCase) o, _configurations);
        }
        // Profile references are cleared before the test case itself leaves the set.
        super.delete(o);
    }

    /**
     * Restores a TestCase removed with <code>DeleteTestCaseCommand</code>
     * @param o TestCase element to restore
     */
    protected void restore(iElement o)
    {
        // The test case goes back into the set before its configurations are restored, the reverse
        // of delete().
        super.restore(o);
        for (Iterator i = _configurations.iterator(); i.hasNext();)
        {
            LoadProfile.TestCaseConfiguration config = (LoadProfile.TestCaseConfiguration) i.next();
            // Only this test case's configurations are restored and dropped, so restoring several
            // test cases one by one gives each its own.
            if (o.equals(config.getTestCase()))
            {
                config.restore();
                // Removing through the iterator avoids a ConcurrentModificationException.
                i.remove();
            }
        }
    }

    /**
     * Returns true if the command holds reference to the given object
     * @param o Object to check
     * @return true if the command holds reference to the given object
     */
    public boolean referencesObject(Object o)
    {
        if (super.referencesObject(o))
        {
            return true;
        }

        // Saved configurations still needed for undo count as references too.
        for (Iterator i = _configurations.iterator(); i.hasNext();)
        {
            if (((LoadProfile.TestCaseConfiguration) i.next()).holdsReferenceTo(o))
            {
                return true;
            }
        }

        return false;
    }

    private SetLoadProfiles _profiles = null;

    private List<LoadProfile.TestCaseConfiguration> _configurations = new ArrayList<LoadProfile.TestCaseConfiguration>(5);

}
