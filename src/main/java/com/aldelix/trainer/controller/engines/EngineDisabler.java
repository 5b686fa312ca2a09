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
	 * @param remove whether the configuration is also removed from its manager once disabled, as
	 *        for an engine that has finished running.
	 */
	public EngineDisabler( EngineConfiguration config, boolean remove ) {
		this( config );
		_remove = remove;
	}
	
	/**
	 * Runs on whichever thread executes this task; the configuration is fixed when the task is
	 * built.
	 */
	public void run() {
		_config.disable();
		if ( _remove )
			EngineConfigurationManager.INSTANCE.removeConfiguration( _config );
	}
	
	private EngineConfiguration _config;
	private boolean _remove = false;
}
