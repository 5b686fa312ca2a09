/*
 * Represents one running EC2 instance as a cloud engine configuration. Its fixed identity is an
 * AmazonEngineIdentifier, which holds the connection and the instance id. The last known
 * ReservationDescription.Instance is kept in an AtomicReference that getAndSetDescription swaps as
 * new data arrives. A volatile termination response, set by setTerminationDescription, changes how
 * the running, finished and status queries answer. Shutdown is asynchronous: the state manager is
 * asked to terminate the instance, and the caller is signalled to wait.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.AsychronousShutdownException;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineStateManager;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.xerox.amazonws.ec2.InstanceStateChangeDescription;
import com.xerox.amazonws.ec2.ReservationDescription;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicReference;

public class AmazonCloudEngineConfiguration extends CloudEngineConfiguration 
{
	public AmazonCloudEngineConfiguration(AmazonEngineIdentifier id, ReservationDescription.Instance description)
	{
		_engine_id = id;
		// The description is held in an AtomicReference so it can be replaced from another thread
		// while readers still get one whole snapshot per get().
		_description = new AtomicReference<ReservationDescription.Instance>(description);
	}
	
	@Override
	protected synchronized void setConfigurationManager(EngineConfigurationManager manager)
	{
		super.setConfigurationManager(manager);
		// With a null manager the superclass is updated but nothing is registered with the cloud
		// engine manager.
		if (manager != null)
			manager.getCloudEngineManager().register(this);
	}
	
	public AmazonConnection getConnection()
	{
		return _engine_id.getConnection();
	}

	@Override
	protected void initiateShutdown()
	{
		super.initiateShutdown();
		// This needs a configuration manager to be attached first, or the call throws
		// NullPointerException.
		CloudEngineStateManager engine_mgr = getConfigurationManager().getCloudEngineManager();
		// Until setTerminationDescription stores a non-null response, every call re-requests
		// termination and throws. After that, the method returns normally once the superclass step
		// has run.
		if (!hasShutdownInitiated())
		{
			engine_mgr.terminateConfiguration(this);
			throw new AsychronousShutdownException();
		}		
	}
	
	@Override
	public boolean isFinishedRunning()
	{
		// A recorded termination response counts as finished even if the stored description still
		// says running.
		if (_termination_state != null)
			return true;
		
		ReservationDescription.Instance description = _description.get();
		return (description.isShuttingDown() || description.isTerminated());
	}
	
	public boolean hasShutdownInitiated()
	{
		return (_termination_state != null);
	}

	@Override
	public String getEngineName()
	{
		return getInstanceId();
	}

	@Override
	public String getTooltip()
	{
		ReservationDescription.Instance description = _description.get(); 
		String id = description.getInstanceId();
		String host_name = description.getDnsName();
		// For example, id "i-1" with DNS "h.x" gives "i-1 (h.x)". A null or empty DNS name leaves
		// the bare instance id.
		if (host_name != null && host_name.length() > 0)
			id = id + " (" + host_name + ")";
		return id;
	}

	public AmazonEngineIdentifier getEngineIdentifier()
	{
		return _engine_id;
	}
	
	@Override
	public boolean isRunning()
	{		
		// Both conditions must hold, so requesting termination makes this false at once.
		return (_termination_state == null && _description.get().isRunning());
	}

	@Override
	public String getStatusDescription()
	{
		if (isEnabled())
			return super.getStatusDescription();
		else
		{
			// Each field is read once into a local so that the check and the returned value use
			// the same snapshot, even if another thread updates them.
			InstanceStateChangeDescription terminating = _termination_state;
			ReservationDescription.Instance description = _description.get();
			// While the description still reports running, the termination response's current
			// state is shown instead.
			if (terminating != null && description.isRunning())
				return terminating.getCurrentState();
			else
				return description.getState();
		}
	}
		
	public ReservationDescription.Instance getAndSetDescription(ReservationDescription.Instance new_description)
	{
		// Null is refused because the other methods dereference the stored description without
		// checking it.
		if (null == new_description)
			throw new NullPointerException("description");
		
		// The previous description is returned so the caller can compare the old state with the
		// new one.
		return _description.getAndSet(new_description);
	}
	
	public void setTerminationDescription(InstanceStateChangeDescription termination_description)
	{
		// Passing null clears the stored response, and hasShutdownInitiated then returns false
		// again.
		_termination_state = termination_description;
	}
		
	@Override
	protected InetAddress getHost() throws UnknownHostException
	{
		String name = _description.get().getDnsName();
		// A missing DNS name gives null instead of a lookup. A name that cannot be resolved throws
		// UnknownHostException.
		if (name == null)
			return null;
		else
			return InetAddress.getByName(name);
	}
	
	public String getInstanceId()
	{
		return _description.get().getInstanceId();
	}
	
	@Override
	public AmazonConfiguration getAccount()
	{
		return _engine_id.getAccount();
	}
	
	@Override
	public boolean equals(Object that_object)
	{
		// Equality depends only on the engine identifier, so two objects for the same instance and
		// connection are equal even if their descriptions differ.
		return (that_object instanceof AmazonCloudEngineConfiguration &&
				_engine_id.equals(((AmazonCloudEngineConfiguration)that_object)._engine_id));				
	}
	
	@Override
	public int hashCode()
	{
		return getClass().hashCode() ^ _engine_id.hashCode();
	}
	
	private final AmazonEngineIdentifier _engine_id;
	private final AtomicReference<ReservationDescription.Instance> _description;
	private volatile InstanceStateChangeDescription _termination_state = null;

}
