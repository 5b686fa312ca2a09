package com.aldelix.trainer.controller.engines;

/**
 * Implemented by objects that need to respond to state changes in an {@link EngineManager}, such as changes
 * in added or removed engine configurations, enable/disable actions or errors that disable an active provider.
 */
public interface EngineActivationListener
{
	
	/**
	 * React to the addition of a new configuration to the manager (possibly provide notification that the provider is starting).
	 * @param provider added to the manager
	 */
	public void engineConfigurationAdded( final EngineConfiguration provider );
	
	/**
	 * React to the enabling or disabling of an existing configuration (activation/deactivation state change).
	 * @param provider whose activation state changed
	 */
	public void engineActivationStateChanged( final EngineConfiguration provider );
	
	/**
	 * React to the disabling of a provider due to an error that makes the given provider impractible to use, also helpful for
	 * reporting unexpected errors or states that are significant but non-fatal to operation (i.e. folder store operation failures).
	 * @param provider that had to be disabled, or null if disable was not preceeded by activation
	 * @param error the error that caused the engine to be statically disabled by the engine management system
	 */
	public void engineForcablyDisabled( final EngineConfiguration provider, final Exception error );

	/**
	 * React to the permanent removal of the engine from the controller, the disabling itself is provided separately in
	 * case of a future option to use disable a remote controller through administrative action.
	 * @param provider direct reference to the engine configuration that was removed from the manager
	 */
	public void engineConfigurationRemoved( final EngineConfiguration provider );

	/**
	 * React to the autoactivation failure that occurs before the manager can be initialized (typically due to an inability to
	 * initialize and operate the folder store).  Failure on this type of startup disable task is a significant error that should
	 * generate a pop-up dialog to summarize what happened.
	 * @param config that was to be auto-enabled on startup
	 * @param auto_activation_failure encountered error
	 */
	public void engineAutoActivationFailed( final EngineConfiguration config, final Exception auto_activation_failure );

	/**
	 * Indicates that there was a change in engine configuration state that needs to be reported.
	 *
	 * @param configuration notification can be viewed as a configuration pass-through, only engines that appear in controller
	 *                      need to be notified by the cloud controller.
	 */
	public void engineConfigurationStateChanged( CloudEngineConfiguration configuration );

	/**
	 * Indicates that a cloud engine configuration change failed for some reason.
	 * @param configuration whose state change failed
	 * @param failure reported by the state change attempt
	 */
	public void engineConfigurationStateChangeFailed( CloudEngineConfiguration configuration, Exception failure );
}
