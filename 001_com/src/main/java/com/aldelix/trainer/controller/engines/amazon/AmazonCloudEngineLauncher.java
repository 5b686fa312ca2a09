package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DryRunResult;
import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.util.Base64;
import com.aldelix.trainer.controller.ControllerLogging;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Launches a fixed number of EC2 engines for one account, in batches of up to 100 per request.
 */
class AmazonCloudEngineLauncher extends CloudEngineLauncher {

	AmazonCloudEngineLauncher(
			AmazonConfiguration				 account,
			ICloudMachineLaunchRecipeProvider provider,
			int                               num_engines,
			final CloudEngineConnectionMonitor connection_monitor) {
		super(num_engines);

		this._account      = account;
		this._provider     = provider;
		this._connection_monitor = connection_monitor;
		// This field is static, so each new launcher resets the flag for every launcher.
		_debug_progress = DebugProperties.getDebugState("AWS.progress");
	}

	/**
	 * Create a launch request describing the type of instance or instances that
	 * is/are to be launched.
	 * @param ami A valid launch recipe for the image to be launched.
	 * @param group The security group for the instances; null to leave it unset.
	 * @return A request for at least one and up to the max number of requested engines.
	 */
	private final RunInstancesRequest createLaunchRequest(AmazonConnection connection, AmazonAMICloudMachineLaunchRecipe ami, GroupIdentifier group, int engines)
		throws Exception 
	{

		// Zero or a negative count is rejected here; launchEngines never calls this with zero
		// because its loop does not run.
		if(engines <= 0) {
			throw new RuntimeException("Engines parameter must be a positive integer.");
		}
		
		RunInstancesRequest launch_config = new RunInstancesRequest();
        launch_config.setImageId(ami.getId());
        launch_config.setInstanceType(ami.getInstanceType());
        // EC2 may start fewer than asked, down to MinCount. Example: 3 engines gives min 1 and max
        // 3; 200 engines gives min 25 and max 100; 1 engine gives min max(1, 0) = 1.
        launch_config.setMinCount(Math.max(1,Math.min(50, engines)/2));
        launch_config.setMaxCount(Math.max(1,Math.min(100, engines)));
        // The key name is null when the account has no security key set.
        launch_config.setKeyName(this._account.getSecurityKey());
        if(group != null) {

        	final String id = group.getGroupId();

        	// If the id is defined, then use it. Otherwise, use the name.
        	if(id != null) {
        		// An id and a name are never both set; the id wins when present.
        		launch_config.setSecurityGroupIds(Collections.singleton(id));
        	} else {
        		launch_config.setSecurityGroups(Collections.singleton(group.getGroupName()));
        	}
        }
        // User data is added only when the recipe has some, and it is sent Base64 encoded.
        if(ami.getUserData() != null) {
			launch_config.setUserData(Base64.encodeAsString(UserDataEngines.getUserDataFor(ami, connection)));
        }

        return launch_config;
	}

	/**
	 * Get the security group for the Amazon EC2 instance. If this AMI has a particular security group id then a group with
	 * just that id is returned. Otherwise, unless only validating, the load engine security group is configured
	 * synchronously and returned with its id and name.
	 * 
	 * @param client The non-null Amazon client.
	 * @return The security group, or null when only validating and the AMI defines no security group.
	 */
	private GroupIdentifier getSecurityGroup(final AmazonAMICloudMachineLaunchRecipe ami, final AmazonEC2 client, boolean validate_only)
	{
		// An explicit group id on the recipe skips any configuring of the default group, even for
		// a real launch.
		final String id = ami.getSecurityGroupId();
		
		if(id != null) {
			final GroupIdentifier result = new GroupIdentifier();
			result.setGroupId(id);
			return result;
		}
		
		// Else using the default, so we will synchronously create the security group if one is not found, or also if it is found
		// and is missing the http port.
		if(validate_only) {
			
			// Validation is a quick operation, so the security group is not configured here; the real launch
			// calls configureLoadEngineSecurityGroupSynchronously().
			return null;

		} else {
			// We now call it synchronously so that we only create the group when necessary
			SecurityGroup group = Ec2Controller.configureLoadEngineSecurityGroupSynchronously(client);
			// Both id and name are copied, so createLaunchRequest can use the id and fall back to
			// the name.
			final GroupIdentifier result = new GroupIdentifier();
			
			result.setGroupId (group.getGroupId());
			result.setGroupName(group.getGroupName());
			
			return result;
		}
	}
	
	@Override
	public List<CloudEngineConfiguration> launchEngines(boolean fail_fast)
			throws Exception {
		
		if(_debug_progress) {
			Debug.log.out("AmazonCloudEngineLauncher: Starting launchEngines: fail_fast = " + fail_fast);
		}
		final List<CloudEngineConfiguration> result = new ArrayList<CloudEngineConfiguration>();
		
		// Record usage of the cloud engine feature
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CLOUDENG);

		final AmazonConnection connection = new AmazonConnection(this._account);
		// One client serves every batch of this launch.
		final AmazonEC2 client = connection.getConnection(fail_fast);
		
		// Find the best environment for the VMs we launch. 
		final AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe) this._provider.getCloudMachineLaunchRecipe(connection);
		
		// Get the security group; the default group is configured synchronously here.
		final GroupIdentifier sec_group = getSecurityGroup(best_ami, client, false);

		// Launch and break up the launch of VMs into batches as needed. For example, if we need to launch
		// 3 VMs, then that can be done in one startup sequence. If we need 200 then we need 2 startups.
		// If the launch fails at any point we throw an exception. 
		
		while(result.size() < this._cloud_engine_count) {
			
			// Asks for what is still missing, so each batch shrinks the next. Example: 200 wanted
			// with 100 started leaves 100 for the next request.
			final RunInstancesRequest req = this.createLaunchRequest(connection, best_ami, sec_group, this._cloud_engine_count - result.size());

			// Synchronize against other launches so that only one AWS launch runs at a time.

			RunInstancesResult run_result;
			
			// The lock is static, so only one runInstances or dryRun call runs at a time across
			// all launchers in this JVM.
			synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT) {
				// Record with the console that we are launching N cloud engines in the account's region.
				ControllerLogging.log(DetailedErrorFactory.createCloudLaunchingMessage(req.getMaxCount(), connection.getAccount().getRegion().toString()));

				run_result = client.runInstances(req);
				
				// Notify that the LAUNCHING message has completed
				ControllerLogging.log(new DetailedError("...", "...", "...", "...", new String[]{}));
			}
			
			// A set, so duplicate ids in a reservation are tagged and counted once.
			Set<String> instance_ids = new HashSet<String>();
			
			for(Instance instance : run_result.getReservation().getInstances()) {
				instance_ids.add(instance.getInstanceId());
			}
			
			// Wait a little before adding tags to the new instances.
			Thread.sleep((50 + instance_ids.size()) * 100);
			
			if(_debug_progress) {
				Debug.log.out("AmazonCloudEngineLauncher: Setting tags on new instances, numbering: " + run_result.getReservation().getInstances().size());
			}
			// Tags go on before the engines are registered, so anything that sees an engine sees a
			// tagged instance.
			AmazonCloudEngineTags.setTags(client, instance_ids, best_ami);

			if(_debug_progress) {
				Debug.log.out("AmazonCloudEngineLauncher: Adding new engines to ECM");
			}
			for(final Instance instance : run_result.getReservation().getInstances()) {
				final AmazonCloudEngineConfiguration engine = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance, connection), instance, best_ami);
				// Each engine is registered with the manager before pending connection monitoring
				// starts for it.
				EngineConfigurationManager.INSTANCE.addConfiguration(engine);
				if(this._connection_monitor != null) {
					this._connection_monitor.registerPendingCloudEngineConnection(engine);
				}
				
				result.add(engine);
			}
			
			// Record with the console that we are done launching this batch of cloud engines.
			ControllerLogging.log(DetailedErrorFactory.createCloudLaunchedMessage(instance_ids.size(), connection.getAccount().getRegion().toString()));
		}

		// Record with the console that we are done launching all cloud engines.
		ControllerLogging.log(DetailedErrorFactory.createDoneLaunchingMessage(result.size(), connection.getAccount().getRegion().toString()));
		// Holds every engine started across all batches; an exception in a later batch loses the
		// list of earlier ones, though those engines stay registered.
		return result;
	}
	
	@Override
	public List<String> validateCanLaunchEngines(boolean fail_fast)
		throws Exception {

		final AmazonConnection connection = new AmazonConnection(this._account);
		// Builds the same request as a real launch, but EC2 checks it without starting instances.
		final AmazonEC2 client = connection.getConnection(fail_fast);
		
		// Find the best environment for the VMs we launch. 
		final AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe) this._provider.getCloudMachineLaunchRecipe(connection);

		// Get group ID. We don't configure the default group here.
		final GroupIdentifier group = getSecurityGroup(best_ami, client, true);

		if(_debug_progress) {
			Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines client.dryRun() starting.");
		}
	
		// Create the actual request but use a limited number of VMs so that the request does not complain about too many VMs
		// being requested.
		
		final RunInstancesRequest request = this.createLaunchRequest(connection, best_ami, group, Math.min(100, this._cloud_engine_count));
		
		synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT) {
			final DryRunResult<RunInstancesRequest> result = client.dryRun(request);
			
			// An unsuccessful dry run is reported as an exception carrying the EC2 message.
			if(!result.isSuccessful()) {
				
				if(_debug_progress) {
					Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines was unsuccessful.");
				}
				// TODO: Are we selecting the correct a message to throw? And are we showing connection errors?
				throw new Exception(result.getMessage());
			}
		}

		return Collections.singletonList("Validated: " + request);
	}	

	/**
	 * Lock object that serializes cloud engine launches.
	 */
	
	private final static Object ENGINE_LAUNCH_SYNCHRONIZATION_POINT = new Object();
	
	public             static boolean _debug_progress                = false;
	
	/**
	 * The account
	 */
	private final AmazonConfiguration _account;
	
	private final ICloudMachineLaunchRecipeProvider _provider;
	
	private final CloudEngineConnectionMonitor _connection_monitor;

}
