package com.aldelix.trainer.controller.engines;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Batch-processes one or more definitions as tasks intended for use as part of a background thread-style task launcher.
 * Iterates through a collection to disable the associated engine configurations.
 */
public class DisableConfigurationsTask implements Runnable
{

	/**
	 * Create a new task operating on a single configuration.
	 * @param autoconfig an already-managed configuration to disable
	 */
	public DisableConfigurationsTask( final EngineConfiguration autoconfig )
	{
		// A single configuration is wrapped in a new list of one element.
		this._configurations = new LinkedList<>();
		this._configurations.add( autoconfig );
	}

	/**
	 * Create a new task to disable all associated configurations (typically called to initialize a shutdown).
	 * @param autoconfigs the configurations to disable
	 */
	public DisableConfigurationsTask( final Collection<EngineConfiguration> autoconfigs )
	{
		// The collection is kept by reference, not copied, so changes the caller makes before
		// run() are seen by the loop.
		this._configurations = autoconfigs;
	}

	@Override
	public void run()
	{
		// disable() returns at once for a configuration that is already disabled.
		for ( final EngineConfiguration config : this._configurations )
			config.disable();
	}

	private final Collection<EngineConfiguration> _configurations;

}
