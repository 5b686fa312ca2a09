package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.TextFactory;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Abstract representation of a means by which an iPlaybackEngine should be obtained by an application, constructed as
 * the result of dialog setup and used by a {@link EngineManager} to create a serialized
 * configuration to clone a new provider.
 * <p/>
 * Each implementation specifies the user interface, serialization requirements and default behavior for locating
 * engines to serve it.
 */
public abstract class EngineConfiguration
{
	/**
	 * Assign the manager of this configuration, destroying this configuration in any previous manager.
	 * @param manager the manager to which this configuration belongs, or <code>null</code> if it doesn't belong to a manager
	 */
	protected synchronized void setConfigurationManager( final EngineConfigurationManager manager )
	{
		// Clean up the engine if it necessary (a rare case for engine configurations that don't localize their engines explicitly)
		if ( null != this._manager )
			this._manager.destroyConfiguration( this );  // a good manager will disable as necessary
		
		// Assign new manager membership last to inhibit publication
		this._manager = manager;
	}
	
	/**
	 * @return the provider configuration's manager
	 */
	protected EngineConfigurationManager getConfigurationManager()
	{
		return this._manager;
	}
	
	
	/**
	 * @return the version of the engine, or <code>null</code> if not known
	 */
	public EngineVersion getVersion()
	{
		return this._version;
	}
	
	/**
	 * Package-private so that only classes in this package can set version information.
	 * @param engine_version
	 */
	void setVersion( final EngineVersion engine_version )
	{
		this._version = engine_version;
	}
	
	/**
	 * Implementation passes through to a transient engine monitor that wraps the state of the engine.
	 * @return <code>true</code> if the configuration is currently enabled, meaning that it is up and functional
	 *         at the time of the call, <code>false</code> otherwise.
	 */
	public boolean isEnabled()
	{
		// The monitor is set only by createAndSetMonitor(), after validation succeeds, and cleared
		// only by destroyProvider().
		return null != this._monitor;
	}
	
	/**
	 * Transition to the enabled state by delegating to this provider instance's manager.
	 * @throws Exception if activation fails
	 */
	public synchronized void enable() throws Exception
	{
		// The check and the delegation both run under this instance's lock, so concurrent enable()
		// calls on the same configuration are serialized.
		if ( this.isEnabled() )
			return;
		// A manager is required here. If none is assigned, this throws NullPointerException.
		this._manager.getPlaybackManager().activate( this );
	}

	/**
	 * Disable interface, delegates disable to this provider instance's manager.
	 */
	public synchronized void disable()
	{
		if ( !this.isEnabled() )
			return;
		// As in enable(), a missing manager throws NullPointerException. An already-disabled
		// configuration returns before the manager is used.
		this._manager.getPlaybackManager().deactivate( this );
	}
	
	/**
	 * Allow subclasses to override monitor creation
	 * @return new instance of this configuration's monitor
	 */
	protected EngineMonitor createMonitor()
	{
		return new EngineMonitor( this );
	}

	/** Allow a sub-classed engine configuration to instantiate a proxy for test playback.
	 * @return the engine monitor created as an activation step
	 * @throws Exception if the monitor could not be configured due to a remote connection problem or other configuration error.
	 */
	EngineMonitor createAndSetMonitor() throws Exception 
	{
		final EngineMonitor new_monitor = this.createMonitor();
		
		// Allow validation exception to bubble up to manager for configuration error recording and reaction
		try
		{
			// The monitor is validated before it is stored, so a monitor that fails validation is
			// never visible through getMonitor() or isEnabled().
			new_monitor.validateForPlayback();
		}
		// clean up any remnant state before allowing exceptions to propagate
		catch ( final Exception e )
		{
			// The partly built monitor is destroyed, and then the original exception is rethrown
			// to the caller.
			new_monitor.destroy();
			throw e;
		}

		// Set this monitor as the wrapper for the associated configuration
		this._monitor = new_monitor;
		return new_monitor;
	}
	
	/**
	 * @return a remote reference to the engine, or <code>null</code>
	 *         if there is an error obtaining the engine reference
	 * @throws RemoteException if there is an RMI error
	 */
	protected abstract iPlaybackEngine connectToEngine() throws RemoteException, NotBoundException;

	/**
	 * Remove any active temporary state and notify the monitor (the wrapper for the provider) as well that it is being disabled.
	 */
	protected void destroyProvider()
	{
		// release any remote engine references and halt any provider persistance actions
		if ( null != this._monitor )
		{
			// destroy() runs while the field is still set, so isEnabled() stays true until
			// destruction has finished.
			this._monitor.destroy();
			this._monitor = null;
		}
	}
	
	/**
	 * @return <code>true</code> if the provider should be automatically enabled
	 */
	public boolean shouldAutomaticallyEnable()
	{
		return this._auto_enable;
	}
	
	/**
	 * Set whether or not the engine should be automatically enabled at startup
	 * @param auto_enable <code>true</code> if the provider should be automatically enabled
	 */
	public void setAutoEnable( final boolean auto_enable )
	{
		this._auto_enable = auto_enable;
	}
	
	/**
	 * @return the active engine monitor for this wrapper (e.g. the running proxy to the engine), or <code>null</code>
	 *         if the provider is disabled
	 */
	public EngineMonitor getMonitor()
	{
		return this._monitor;
	}
	
	/**
	 * @return name of the configured engine
	 */
	public abstract String getEngineName();
	

	/**
	 * If possible, implementation will set the engine in the sleeping state (or disconnect to provide a provider-specific timer mechanism, etc.), else it will disable immediately.
	 */
	protected void initiateShutdown()
	{
		// disable() returns at once if the configuration is not enabled.
		this.disable();  // by default, termination is immediate
	}

	/**
	 * Extending classes should override this method to provide a user-readable description of the activation status of the configuration for test playback.
	 * @return information about the engine's playback status that is either directly or derivable from its manager's activation status.  By default, this function leverages the engine activation status.
	 */
	public String getStatusDescription()
	{
		// This is based only on whether a monitor is present.
		if ( this.isEnabled() )
			return TextFactory.getText( "active" );
		else
			return TextFactory.getText( "inactive" );
	}
	
	/** Entity responsible for creation and destruction of this configuration */
	private EngineConfigurationManager _manager = null; 
	
	/**
	 * Flag determining auto-enable preference, volatile to synchronize automatic and explicit changes in enable state
	 */
	private volatile boolean _auto_enable = false;
	
	/**
	 * Version of the engine/provider, available only if the provider supports interaction with an engine.
	 */
	private volatile EngineVersion _version = null;	

	/**
	 * An iPlaybackEngine manager to encapsulate the connection from this provider's engine. 
	 */
	protected volatile EngineMonitor _monitor = null;
	
}
