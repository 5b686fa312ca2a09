/*
 * Tracks one EC2 instance as a cloud engine. Its latest Ec2Instance snapshot lives in an atomic
 * reference, replaced whole by updateFromAbstractionLayer. A volatile termination marker is set by
 * markAsTerminationRequested. The state queries consult the marker first: once it is set the
 * engine reports finished, termination initiated and not running, whatever the snapshot says.
 * Without the marker they read the snapshot state. equals and hashCode use only the engine
 * identifier, so configurations holding different snapshots of the same engine compare equal.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.util.TextFactory;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance;
import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance.InstanceState;

import java.util.concurrent.atomic.AtomicReference;

/**
 *
 * Represents an engine in Amazon's cloud.
 */
public class AmazonCloudEngineConfiguration extends CloudEngineConfiguration
{
	/**
	 * Records one instance's state transition; here it carries the state seen when termination was
	 * requested and TERMINATING.
	 */
	public static class InstanceStateChange
	{
		private final String instanceId;
		private final InstanceState previousState;
		private final InstanceState currentState;
		
		public InstanceStateChange(String instanceId,InstanceState previousState,
				InstanceState currentState)
		{
			super();
			this.instanceId = instanceId;
			this.previousState = previousState;
			this.currentState = currentState;
		}
		
		public InstanceState getCurrentState() 
		{
			return currentState;
		}
		public InstanceState getPreviousState() 
		{
			return previousState;
		}
		public String getInstanceId() 
		{
			return instanceId;
		}
	}
	
    public AmazonCloudEngineConfiguration(AmazonEngineIdentifier engineIdentifier, Ec2Operations.Ec2Instance description, AmazonAMICloudMachineLaunchRecipe ami)
    {
        // The testcase type comes from the launch recipe; without a recipe the superclass receives
        // null.
        super(ami != null ? ami.getTestcaseType() : null);
		_engine_id = engineIdentifier;
		_description = new AtomicReference<Ec2Instance>(description);
    }
    
    /** An engine launched through typica; no launch recipe is known for it. */
    public AmazonCloudEngineConfiguration(AmazonEngineIdentifier engineIdentifier, com.xerox.amazonws.ec2.ReservationDescription.Instance description)
    {
        // Adapts a typica description: a null instance type stays null, the state name is mapped
        // through fromAwsName, an empty string map is supplied, and no recipe is passed.
        this(engineIdentifier, new Ec2Instance(description.getInstanceId(), description.getImageId(),
            description.getInstanceType() == null ? null : description.getInstanceType().getTypeId(), Ec2Instance.InstanceState.fromAwsName(description.getState()),
            description.getIpAddress(), description.getDnsName(), java.util.Collections.<String, String>emptyMap()), null);
    }

    @Deprecated
    public AmazonConnection getConnection()
	{
		return _engine_id.getConnection();
	}

    @Override
    public boolean isFinishedRunning()
    {
    	if (_termination_state != null)
    		return true;
    	
        Ec2Instance.InstanceState state = _description.get().getState();
		
		// A null state counts as not finished, while STOPPING already counts as finished along
		// with STOPPED and TERMINATED.
		if (state == null)
			return false;
		if (state.equals(Ec2Operations.Ec2Instance.InstanceState.STOPPED) ||
				state.equals(Ec2Operations.Ec2Instance.InstanceState.TERMINATED) ||
				state.equals(Ec2Operations.Ec2Instance.InstanceState.STOPPING))
		{
			return true;
		}
		return false;
    }

    @Override
	public boolean hasTerminationInitiated()
	{
    	// True for a local termination request or for a snapshot state that InstanceStateTest
    	// reports as terminated.
    	if (_termination_state != null || InstanceStateTest.isTerminated(_description.get().getState()))
    		return true;
    	
		return false;

    }
	
	@Override
    public String getEngineName()
    {
		// engine name should include account name
        StringBuilder sb = new StringBuilder();
        // Example: instance id "i-1" in an account displayed as "Main" gives "i-1 (Main)".
        sb.append(getInstanceId()).append(" (").append(getAccount().getDisplayName()).append(")");
        return sb.toString();
    }

    @Override
    public String getTooltip()
    {
    	Ec2Operations.Ec2Instance instance = _description.get();
        String tooltip = instance.getInstanceId();
        String hostname = instance.getPublicDnsName();
        if (hostname != null && hostname.length() > 0)
            tooltip += " (" + hostname + ")";
        return tooltip;
    }

	@Override
	public boolean isRunning()
	{
		if (_termination_state != null)
			return false;
		//anything between running and stopping
		return InstanceStateTest.isRunning(_description.get().getState());
	}
	
	@Override
	public String getStatusDescription()
	{			
		if (isEnabled())
			return super.getStatusDescription();
		
		InstanceStateChange termination_state = _termination_state;
		InstanceState state = _description.get().getState();
		String status_desc;
		// While termination is requested but the snapshot still shows a running state, the
		// marker's state is shown instead; either name is lower-cased with underscores turned into
		// hyphens, and a null state gives "unknown".
		if (termination_state != null && InstanceStateTest.isRunning(state))
			status_desc = termination_state.getCurrentState().name().toLowerCase().replace('_', '-');
		else
			status_desc = (state != null) ? state.name().toLowerCase().replace('_', '-') : "unknown";
		
		// An engine enabled before gets the disconnected text; otherwise the state string picks
		// the key, e.g. "AmazonCloudEngineConfiguration.terminating".
		if (hasEnabledAtLeastOnce())
			return TextFactory.getText("AmazonCloudEngineConfiguration.disconnected", status_desc);
		else
			return TextFactory.getText("AmazonCloudEngineConfiguration." + status_desc, status_desc);
	}
	
    protected String getHost()
    {
		// The public DNS name is preferred; when it is null or empty the public IP is used, which
		// may itself be null.
		String hostname = _description.get().getPublicDnsName();
		if(hostname==null || hostname.length()==0)
		{
			hostname = _description.get().getPublicIpAddress();
		}
		return hostname;
    }

	/**
	 * check the validity of the hostname
	 * @return true if a public DNS name or public IP address is available
	 */
	public boolean hasValidHostname()
	{
		//if public dns name not available and
		//public ip address is not also available
		//having invalid hostname
		
		String hostname = getHost();
		if(hostname==null || hostname.length()==0)
		{
			return false;
		}
		return true;
	}

    public String getPublicIpAddress()
    {
        return _description.get().getPublicIpAddress();
    }

    public String getInstanceId()
    {
        return  _description.get().getInstanceId();
    }

	@Override
	public AmazonConfiguration getAccount() 
	{
		return _engine_id.getAccount();
	}

	@Override
	public boolean equals(Object obj) 
	{
		// Only _engine_id decides equality; the snapshot and termination marker are ignored.
		if (obj instanceof AmazonCloudEngineConfiguration &&
				_engine_id.equals(((AmazonCloudEngineConfiguration)obj)._engine_id))
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() 
	{
		return getClass().hashCode() ^ _engine_id.hashCode();
	}

	public Ec2Instance.InstanceState getAbstractionLayerState() 
	{
		Ec2Instance instance = _description.get();
		// The snapshot can be null only if the constructor received null, since
		// updateFromAbstractionLayer rejects null.
		return instance != null ? instance.getState() : null;
	}
	
	public void updateFromAbstractionLayer(Ec2Instance newInstance)
	{
		if (newInstance == null)
			throw new NullPointerException("newInstance");
		
		_description.set(newInstance);
	}
	
	public void markAsTerminationRequested()
	{
		InstanceState currentState = getAbstractionLayerState();
		InstanceState newState = InstanceState.TERMINATING;
		
		// Nothing in this class clears the marker, so later snapshot updates cannot make isRunning
		// true again.
		_termination_state = new InstanceStateChange(this.getInstanceId(), currentState,newState);
	}
	
    public Ec2Operations.Ec2Instance getAbstractionLayerInstance() { return _description.get(); }

    /**
     * Volatile so a marker set on one thread is seen by status queries on others; null means no
     * termination was requested.
     */
    private volatile InstanceStateChange _termination_state = null;
    private final AmazonEngineIdentifier _engine_id;
	/**
	 * AtomicReference lets a new snapshot replace the old one while other threads read it through
	 * get().
	 */
	private final AtomicReference<Ec2Instance> _description;
}
