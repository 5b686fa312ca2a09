/*
 * Decides whether the idle terminator may end the instance. Termination is allowed only after
 * start and while no problem has been reported, and every change passes that answer to the base
 * class's reset(boolean).
 */
package com.peltanor.controller;

import com.aldelix.trainer.server.IdleTerminator;
import com.aldelix.util.Debug;

public class IdleControllerTerminator extends IdleTerminator
{
    private static IdleControllerTerminator INSTANCE = null;

    public static IdleControllerTerminator getInstance()
    {
    	if (INSTANCE == null)
            INSTANCE = new IdleControllerTerminator();
        return INSTANCE;
    }
    
    private boolean _started = false;
    private boolean _problemed = false;
    
	public void start() {
		Debug.log.out("IdleControllerTerminator.start()");
		_started = true;
		reset();
	}
	
	public void stop() {
		Debug.log.out("IdleControllerTerminator.stop()");
		_started = false;
		reset();
	}
	
	public void problem() {
		// Nothing in this class clears the flag, so after a problem allowTermination stays false
		// even when start is called again.
		_problemed = true;
		reset();
	}

	public boolean allowTermination() {
		return _started && !_problemed;
	}

	private void reset() {
		this.reset(allowTermination());
	}
}
