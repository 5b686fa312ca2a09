/*
 * Applies a set of test case settings as an undoable command by swapping values. Each field holds
 * the value to write, and after writing it holds the value the test case had before. Execute and
 * undo both run the same swap, so cycles of execute and undo alternate between the two
 * configurations. A ready-state marker records which direction ran last and blocks running the
 * same direction twice in a row.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.tcloops.LoopExitCondition;

/**
 * This Command Object is utilized to allow undo operation to change HTTPTestCase
 * elements. Namely, this object keeps a reference to the set
 * of attributes that are used to configure the HTTPTestCase utility attributes.
 */
public class TestCaseConfigurationCommand extends Command
{
	public TestCaseConfigurationCommand(HTTPTestCase tc, String newname, boolean override_restart, int restart_from, 
			boolean override_runto, int runto_page, LoopExitCondition loop_exit, boolean keep_user_loop, boolean keep_user_bc)
    {
		super("Business Case Edit",TestCaseConfigurationCommand.class);
		_testcase = tc;
		_name = newname;
		_override_restart = override_restart;
		_restart_from_page = restart_from;
		_override_runto = override_runto;
		_runto_page = runto_page;
		_loop_exit_condition = loop_exit;
		_keep_userstate_after_loop = keep_user_loop;
		_keep_userstate_after_bc = keep_user_bc;
    }
	
	private void configure(int next_state)
	{
		// next_state is the state reached after the swap: execute passes UNDO and undo passes
		// EXECUTE. Calling execute twice without an undo between them therefore throws instead of
		// silently swapping the values back.
		if(next_state == _ready_state)
			throw new IllegalStateException("This operation has already been performed.");
		
		String old_name = _testcase.getName();
    	_testcase.setName(_name);
    	_name = old_name;
    	
    	boolean old_flag = _testcase.isOverrideRestartPage();
    	_testcase.setOverrideRestartPage(_override_restart);
    	_override_restart = old_flag;
    	
    	int restart = _testcase.getRestartPageIndex();
    	_testcase.setRestartPageIndex(_restart_from_page);
    	_restart_from_page = restart;
    	
    	old_flag = _testcase.isOverrideRuntoPage();
    	_testcase.setOverrideRuntoPage(_override_runto);
    	_override_runto = old_flag;
    	
    	int runto = _testcase.getRuntoPageIndex();
    	_testcase.setRuntoPageIndex(_runto_page);
    	_runto_page = runto;
    	
    	old_flag = _testcase.isKeepUserStateAfterLoop();
    	_testcase.setKeepUserStateAfterLoop(_keep_userstate_after_loop);
    	_keep_userstate_after_loop = old_flag;
    	
    	old_flag = _testcase.isKeepUserStateAfterTestcase();
    	_testcase.setKeepUserStateAfterTestcase(_keep_userstate_after_bc);
    	_keep_userstate_after_bc = old_flag;
    	
    	// A null condition leaves the test case's current condition untouched. The field stays
    	// null, so undo leaves it untouched as well.
    	if(_loop_exit_condition != null)
    	{
	    	LoopExitCondition curcondition = _testcase.getLoopExitCondition();
	    	_testcase.setLoopExitCondition(_loop_exit_condition);
	    	_loop_exit_condition = curcondition;
    	}
    	
    	_ready_state = next_state;
		
	}
			
	 /**
     * Before execute is called all parameters of thie Command Object
     * are setup in the ready state. After execute, the command is changed
     * to an undo state.
     */
    public void execute()  throws Exception
    {
    	super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));    	
        configure(CommandEvent.UNDO);
    }

    
    protected void doUndo()
    {
    	configure(CommandEvent.EXECUTE);
    }
    
    public boolean referencesObject(Object o) 
    {
    	// Matching uses equals rather than identity, so an equal test case instance also counts as
    	// referenced.
    	return _testcase.equals(o);
    }
    
    protected final HTTPTestCase _testcase;
    private String _name;
    private boolean _override_restart;
    private int _restart_from_page;
    private boolean _override_runto;
    private int _runto_page;
    private LoopExitCondition _loop_exit_condition;
    private boolean _keep_userstate_after_loop;
    private boolean _keep_userstate_after_bc;
    
    /**
     * Starts at EXECUTE, so the first configure call must come from execute, which passes UNDO.
     */
    private int _ready_state = CommandEvent.EXECUTE;
    
}
