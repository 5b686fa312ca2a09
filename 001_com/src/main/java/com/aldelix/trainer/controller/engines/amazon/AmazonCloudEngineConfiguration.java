package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.util.TextFactory;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Engine backed by one EC2 instance; identity comes only from the engine identifier, and the
 * instance description is replaced as newer ones arrive.
 */
public class AmazonCloudEngineConfiguration extends CloudEngineConfiguration {

	/**
	 * Create a new AmazonCloudEngineConfiguration.
	 * 
	 * @param desc
	 *            The instance description returned by Amazon. Non-null.
	 * @param engine_id
	 *            The Amazon-specific instance identifier. Non-null.
	 * @deprecated Use
	 *             {@link #AmazonCloudEngineConfiguration(AmazonEngineIdentifier, Instance, AmazonAMICloudMachineLaunchRecipe)}
	 *             instead.
	 */
	@Deprecated
	public AmazonCloudEngineConfiguration(AmazonEngineIdentifier engine_id, Instance desc) {
		// A null recipe leaves the testcase type null.
		this(engine_id, desc, null);
	}

	/**
	 * Create a new AmazonCloudEngineConfiguration that is given a recipe for
	 * obtaining testcase type and user data information.
	 * 
	 * @param desc
	 *            The instance description returned by Amazon. Non-null.
	 * @param engine_id
	 *            The Amazon-specific instance identifier. Non-null.
	 * @param ami The launch recipe for the AMI. 
	 */
	public AmazonCloudEngineConfiguration(AmazonEngineIdentifier engine_id, Instance desc, AmazonAMICloudMachineLaunchRecipe ami) {
		// Without a recipe the superclass gets a null testcase type.
		super(ami != null ? ami.getTestcaseType() : null);
		this._engine_id = engine_id;
		// Held in an AtomicReference so readers always see one whole description while
		// getAndSetDescription swaps it.
		this._description = new AtomicReference<Instance>(desc);
	}

	/**
	 * @deprecated Avoid acess to AmazonConnection.
	 */
	@Deprecated
	public AmazonConnection getConnection() {
		return this._engine_id.getConnection();
	}

	@Override
	public boolean isFinishedRunning() {
		// A requested termination counts as finished even before EC2 reports a final state.
		if(this._termination_state != null) {
			return true;
		}
		InstanceState state = this._description.get().getState();
		// A missing state or state code counts as still running, not finished.
		if(state == null) return false;
		Integer state_code = state.getCode();
		if(state_code == null) return false;
		// Any of the bits in 0xE0 set in the state code counts as finished.
		return (state_code & 0xE0) != 0;
	}

	@Override
	public boolean hasTerminationInitiated() {
		// True once termination was requested here, or when EC2 itself reports the instance
		// terminated.
		return this._termination_state != null || InstanceStateTest.isTerminated(this._description.get().getState());
	}

	@Override
	public String getEngineName() {
		return this.getInstanceId() + " (" + this.getAccount().getDisplayName() + ")";
	}

	@Override
	public String getTooltip() {
		Instance instance = this._description.get();
		String  tip      = instance.getInstanceId();
		String  hostname = instance.getPublicDnsName();
		if(hostname != null && hostname.length() > 0) {
			tip += " (" + hostname + ")";
		}
		return tip;
	}

	@Override
	public boolean isRunning() {
		// A requested termination makes the engine not running, whatever EC2 last reported.
		if(this._termination_state != null) return false;
		return InstanceStateTest.isRunning(this._description.get().getState());
	}

	@Override
	public String getStatusDescription() {
		if(this.isEnabled()) {
			// If we are enabled (online) then the super class tracks the status descriptions (i.e. Connecting, Configuring,
			// queried-for-stop, etc)
			return super.getStatusDescription();
		} else {
			// We are not enabled. So we need to return one descriptor based upon our ENGINES_TAB status as follows:
			
			final InstanceStateChange termination = this._termination_state; // atomic read
			// Read once, so all the checks below use the same description even if it is swapped
			// meanwhile.
			final InstanceState state = this._description.get().getState();
			
			/*
			 * The preferred text to display is in this order:
			 * 1. Termination states
			 * 2. Disconnected, if the engine was enabled before
			 * 3. The most recent state seen in EC2 (pending/running/stopping/stopped/terminating/terminated)
			 */
			if(termination != null && InstanceStateTest.isRunning(state)) {
				// Being killed from the ENGINES_TAB; show the state the termination request reported.
				return TextFactory.getText("AmazonCloudEngineConfiguration." + termination.getCurrentState().getName(), termination.getCurrentState().getName());
			} else {
				// The disconnected text takes precedence over the raw EC2 state once the engine
				// has been online.
				if(this.hasEnabledAtLeastOnce()) {
					// The engine was online before, so it is now disconnected.
					return TextFactory.getText("AmazonCloudEngineConfiguration.disconnected", state.getName());
				} else {
					// Return the state the EC2 instance is in. I.e. "pending"/"running"/"stopping"/"stopped"/"terminating"/"terminated".
					return TextFactory.getText("AmazonCloudEngineConfiguration." + state.getName(), state.getName());
				}
			}
		}
	}
	
	/**
	 * Get and set the status of this EC2 instance.
	 * 
	 * @param description The new description of this machine's instance. Non-null.
	 * @return The previous version of the instance. Should not be null.
	 */
	public Instance getAndSetDescription(Instance description) {
		// Rejecting null keeps every reader of _description from getting a null instance.
		if(description == null) throw new NullPointerException("description");
		return this._description.getAndSet(description);
	}
	
	/**
	 * Set the termination state change of this engine.
	 * 
	 * @param description The state change returned when termination was requested.
	 */
	public void setTerminationDescription(InstanceStateChange description)
	{
		// Volatile field, so the new value is seen by status and running checks on other threads.
		this._termination_state = description;
	}

	
	@Override
	protected String getHost() {
		// Falls back to the public IP when the DNS name is null or empty; returns null if neither
		// is set.
		String hostname = this._description.get().getPublicDnsName();
		if(hostname == null || hostname.length() == 0) {
			hostname = this._description.get().getPublicIpAddress();
		}
		return hostname;
	}

	public String getInstanceId() {
		return this._description.get().getInstanceId();
	}

	@Override
	public AmazonConfiguration getAccount() {
		return this._engine_id.getAccount();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two configurations are equal exactly when their engine identifiers are equal, whatever
		// their current descriptions.
		return (obj instanceof AmazonCloudEngineConfiguration) && this._engine_id.equals(((AmazonCloudEngineConfiguration) obj)._engine_id);
	}

	@Override
	public int hashCode() {
		// Built only from the class and the engine identifier, so it stays stable while the
		// description changes.
		return this.getClass().hashCode() ^ this._engine_id.hashCode();
	}
	
	private final AmazonEngineIdentifier _engine_id;

	/**
	 * The most recent description of this engine's EC2 instance.
	 */
	private final AtomicReference<Instance> _description;
	
	/**
	 * If termination of the engine has been requested, then this holds
	 * the state to which this engine is changing.
	 */
	private volatile InstanceStateChange _termination_state = null;

}
