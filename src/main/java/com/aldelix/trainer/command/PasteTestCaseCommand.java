package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.repository.Repository;

import java.util.Vector;

/**
 * <code>PasteTestCaseCommand</code> pastes a TestCase from the clipboard
 * to the repository with the given name
 */
public class PasteTestCaseCommand extends Command
{
    /**
     * Creates a new <code>PasteTestCaseCommand</code> instance
     * @param new_repo repository into which the TestCase is pasted
     * @param new_name name given to the pasted TestCase
     */
    public PasteTestCaseCommand(Repository new_repo, String new_name)
    {
        super("Paste Test Case", HTTPTestCase.class);
        _repo = new_repo;
        _new_name = new_name;
    }

    /**
     * Performs the paste operation
     * @throws Exception if an exception has been thrown while processing the TestCase
     */
    public void execute() throws Exception
    {
        // only the first clipboard element is pasted, as a deep copy
        Vector vecPaste = getClipboard();
        // Anything other than a test case in the first slot is rejected.
        if (vecPaste.get(0) instanceof HTTPTestCase)
        {
            // get single TestCase from the vector
            HTTPTestCase testcase = (HTTPTestCase) vecPaste.get(0);
            try
            {
                // Each execute makes a new clone, so redo after undo adds a different object from
                // the one first pasted. Renaming the clone leaves the clipboard copy untouched.
                _testcase = (HTTPTestCase) testcase.deepClone();
                _testcase.setName(_new_name);
                _repo.addTestcase(_testcase);
            }
            catch (CloneNotSupportedException ex)
            {
                // A clone failure is only logged, not rethrown; the EXECUTE event below is still
                // fired.
                Debug.log.out("PasteTestCaseCommand.processObject()", ex);
            }
        }
        else
        {
            throw new IllegalArgumentException("Can't paste a " + vecPaste.get(0).getClass().getSimpleName() + " into the repository as a testcase");
        }

        // Fired after the test case has been added.
        super.execute(new CommandEvent(this, CommandEvent.EXECUTE, this.getTargetClass()));
    }

    /**
     * Un-does the paste operation
     */
    protected void doUndo()
    {
        // Removes the clone added by the most recent execute.
        _repo.removeTestcase(_testcase);
    }

    /**
     * Returns true if the command holds reference to the given Object
     * @return true if the command holds reference to the given Object
     */
    public boolean referencesObject(Object o)
    {
        // Only identity counts; equal test cases do not match.
        if (_testcase == o)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private Repository _repo;
    private HTTPTestCase _testcase;
    private String _new_name;
}
