package com.aldelix.trainer.controller.engines;

/**
 *	A task that disables the given engine configuration when run, so the disable can be 
 *	performed from another thread.
 */
public class EngineDisabler implements Runnable {

	public EngineDisabler( EngineConfiguration config ) {
		_config = config;
	}
	
	/**
	 * Runs on whichever thread executes this task; the configuration is fixed when the task is
	 * built.
	 */
	public void run() {
		_config.disable();
	}
	
	private EngineConfiguration _config;
}
