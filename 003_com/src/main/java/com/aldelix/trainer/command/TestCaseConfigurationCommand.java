/*
 * Edits a test case's name, restart and run-to page overrides and indexes, loop iteration limit
 * and user-state retention flags as one undoable command. Each field holds the value to apply;
 * configure writes it into the test case and keeps the value it replaced, so the same swap serves
 * both execute and doUndo. _ready_state records which swap may run next, so a second execute or a
 * second undo in a row throws instead of swapping the values back.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.HTTPTestCase;

/**
 * This command will set the metadata that is associated with one of the
 * test cases.
 *
 */
public class TestCaseConfigurationCommand extends Command
{ 
    protected final HTTPTestCase _testcase;
    private String _name;
    private boolean _override_restart;
    private int _restart_from_page;
    private boolean _override_runto;
    private int _runto_page;
    private int _loop_iteration_limit;
    private boolean _keep_userstate_after_loop;
    private boolean _keep_userstate_after_bc;

    public TestCaseConfigurationCommand(HTTPTestCase testcase, String name,
            boolean override_start_page, int start_page_index, 
            boolean override_end_page_index, int end_page_index,
            int loop_iteration_limit, boolean keep_userstate_after_loop, 
            boolean keep_userstate_after_testcase)
    {
        super("Business Case Edit", TestCaseConfigurationCommand.class);
        _testcase = testcase;
        _name = name;
        _override_restart = override_start_page;
        _restart_from_page = start_page_index;
        _override_runto = override_end_page_index;
        _runto_page = end_page_index;
        _loop_iteration_limit = loop_iteration_limit;
        _keep_userstate_after_loop = keep_userstate_after_loop;
        _keep_userstate_after_bc = keep_userstate_after_testcase;
    }
    
    /**
     * desired_state is the state the command is ready for afterwards: execute passes UNDO, so once
     * it succeeds only doUndo, which passes EXECUTE, may run next.
     */
    private void configure(int desired_state)
    {
        if (desired_state == _ready_state)
            // replicating the current state!
            throw new IllegalStateException("This operation has already been performed.");
        
        {
            // configure name
            String nm = _testcase.getName();
            // After each swap the field holds the test case's previous value, which the next
            // configure call writes back.
            _testcase.setName(_name);
            _name = nm;
        }

        {
            boolean o_b = _testcase.isOverrideRestartPage();
            _testcase.setOverrideRestartPage(_override_restart);
            _override_restart = o_b;
        }
        {
            int i_b = _testcase.getRestartPageIndex();
            _testcase.setRestartPageIndex(_restart_from_page);
            _restart_from_page = i_b;
        }

        {
            boolean o_b = _testcase.isOverrideRuntoPage();
            _testcase.setOverrideRuntoPage(_override_runto);
            _override_runto = o_b;
        }
        {
            int i_b = _testcase.getRuntoPageIndex();
            _testcase.setRuntoPageIndex(_runto_page);
            _runto_page = i_b;
        }
        {
            boolean o_b = _testcase.isKeepUserStateAfterLoop();
            _testcase.setKeepUserStateAfterLoop(_keep_userstate_after_loop);
            _keep_userstate_after_loop = o_b;
        }
        {
            boolean o_b = _testcase.isKeepUserStateAfterTestcase();
            _testcase.setKeepUserStateAfterTestcase(_keep_userstate_after_bc);
            _keep_userstate_after_bc = o_b;
        }
        {
            int i_b = _testcase.getLoopIterationLimit();
            _testcase.setLoopIterationLimit(_loop_iteration_limit);
            _loop_iteration_limit = i_b;
        }

        // Set only after every field has been swapped, so the guard above reflects a completed
        // swap.
        _ready_state = desired_state;
    }

    public void execute() throws Exception
    { 
        // The event is passed to the superclass execute first; the values are then applied, and
        // UNDO marks undo as the only allowed next step.
        execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));    
        configure(CommandEvent.UNDO);
    }
 
    protected void doUndo()
    {
        configure(CommandEvent.EXECUTE);
    }
    
    /**
     * @return true if the test case edited by this command matches t
     */
    public boolean referencesObject(Object t)
        { return _testcase.equals(t); }

    
    /**
     * Starts at EXECUTE, so calling doUndo before execute makes configure throw
     * IllegalStateException.
     */
    private int _ready_state = CommandEvent.EXECUTE;
}
