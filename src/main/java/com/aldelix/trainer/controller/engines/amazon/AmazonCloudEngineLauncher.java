/*
 * Launches a requested number of EC2 load engines for one account, and checks beforehand that such
 * a launch would be accepted. launchEngines resolves a connection, a launch recipe and a security
 * group. It then repeatedly builds a RunInstancesSpec for the engines still missing, runs it under
 * a class-wide lock, tags the new instances, and registers each one with
 * EngineConfigurationManager and the optional connection monitor. validateCanLaunchEngines builds
 * the same kind of request but submits it as a dry run, and turns a VPC-required failure into a
 * clearer message. Both paths refuse to proceed without a configured key pair.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.ControllerLogging;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Launches load engines on Amazon EC2 and registers them once they are
 * launched.
 */
class AmazonCloudEngineLauncher extends CloudEngineLauncher
{//start class
	/**
	 * Supplies the credentials, key pair, subnet and VPC, and creates the cached connection that
	 * both launch paths use.
	 */
	private final AmazonConfiguration _account;
	/**
	 * Chooses the AMI recipe for a connection; its result is cast to
	 * AmazonAMICloudMachineLaunchRecipe, so it must return that type.
	 */
	private final ICloudMachineLaunchRecipeProvider _provider;
	/**
	 * May be null; when present, every launched engine is registered with it as a pending
	 * connection.
	 */
	private final CloudEngineConnectionMonitor _connection_monitor;

	//=========================================================================
	/**
	 * Constructor
	 */
	AmazonCloudEngineLauncher(AmazonConfiguration account, ICloudMachineLaunchRecipeProvider provider, int num_engines, CloudEngineConnectionMonitor connection_monitor)
	{
		super(num_engines);
		_account = account;
		_provider = provider;
		_connection_monitor = connection_monitor;
		// This writes the static flag, so the most recently constructed launcher decides progress
		// logging for all launchers.
		_debug_progress = DebugProperties.getDebugState("AWS.progress");
	}

	//=========================================================================
	private final Ec2Operations.RunInstancesSpec createLaunchRequest(AmazonConnection connection, AmazonAMICloudMachineLaunchRecipe ami, Ec2Operations.SecurityGroupInfo group, int engines)
		throws Exception
	{
		// launchEngines never passes zero or less, because it only builds a request while engines
		// are still missing.
		if (engines <= 0)
			throw new RuntimeException("Engines parameter must be a positive integer.");

		// Validate that security key is configured
		String security_key = _account.getSecurityKey();
		// The key pair is also checked in validateCanLaunchEngines, so no request reaches EC2
		// without one; a name made only of whitespace counts as missing.
		if (security_key == null || security_key.trim().isEmpty())
		{
			throw new IllegalStateException(
				"Cannot launch EC2 instances without an SSH key pair. " +
				"Please configure a valid EC2 key pair in the AWS account settings. " +
				"To create a key pair: AWS Console → EC2 → Key Pairs → Create Key Pair. " +
				"Then add the key name to your AWS account configuration.");
		}

		//-----------------------------------------------------------------
		// Create the configuration file for the instance(s):
		Ec2Operations.RunInstancesSpec launch_config = new Ec2Operations.RunInstancesSpec();
		launch_config.setImageId(ami.getId());
		launch_config.setInstanceType(ami.getInstanceType());
		// EC2 launches between MinCount and MaxCount instances, or none. For 30 engines the range
		// is 15 to 30, for 120 it is 25 to 100, and for 1 it is 1 to 1. Any shortfall is made up
		// by the loop in launchEngines.
		launch_config.setMinCount(Math.max(1, Math.min(50, engines)/2)); // at least half
		launch_config.setMaxCount(Math.max(1, Math.min(100, engines)));
		launch_config.setKeyName(security_key);

		// Add subnet ID if configured
		String subnetId = _account.getSubnetId();
		// When the subnet is null or empty, no subnet is set and placement is left to EC2.
		if (subnetId != null && !subnetId.isEmpty())
			launch_config.setSubnetId(subnetId);

		// Add security group ID if provided
		if (group != null)
		{
			// The group is passed by ID only, which matches getSecurityGroup filling in just the
			// ID.
			String id = group.getGroupId();
			java.util.List<String> securityGroupIds = new java.util.ArrayList<>();
			securityGroupIds.add(id);
			launch_config.setSecurityGroupIds(securityGroupIds);
			Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - Added security group ID: " + id);
		}
		
		// Add user data if present
		if (ami.getUserData() != null)
		{
			// The bytes are built from the recipe and connection, then base64-encoded because EC2
			// takes user data in that form.
			byte[] userData = UserDataEngines.getUserDataFor(ami, connection);
			// Base64 encode the user data as required by AWS
			String userDataBase64 = Base64.getEncoder().encodeToString(userData);
			launch_config.setUserData(userDataBase64);
			Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - Added user data: " + userData.length + " bytes (base64: " + userDataBase64.length() + " chars)");
		}
		else
		{
			// The launch still goes ahead without user data; only this log line records it.
			Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - WARNING: No user data! AMI will boot but Load Engine will NOT be installed!");
		}

		return launch_config;
	}

	//=========================================================================
	private Ec2Operations.SecurityGroupInfo getSecurityGroup(AmazonAMICloudMachineLaunchRecipe ami, Ec2Operations ec2Ops, boolean validate_only)
	{
		// A group ID named by the recipe takes precedence: it is returned without calling EC2 or
		// checking that the group exists.
		String id = ami.getSecurityGroupId();
		Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - ami.getSecurityGroupId()=" + id + ", validate_only=" + validate_only);

		if(id != null)
		{
			// Only set the group ID, not the name
			Ec2Operations.SecurityGroupInfo info = new Ec2Operations.SecurityGroupInfo();
			info.setGroupId(id);
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - created SecurityGroupInfo with ID: " + id);
			return info;
		}

		// For validation, no security group is used; it is set up during the actual launch.
		if (validate_only)
		{
			// During validation no group is created, so when the recipe names none the dry run is
			// sent without any security group.
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - skipping security group for validation in VPC-only region");
			return null;
		}

		try
		{
			// Wait for security group creation to complete
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - calling configureLoadEngineSecurityGroupSynchronously with vpcId=" + _account.getVpcId());
			// Creates or configures the load-engine group in the account's VPC, which may be null,
			// and blocks until that is done; failures are logged and rethrown unchanged.
			Ec2Operations.SecurityGroupInfo group = Ec2Controller.configureLoadEngineSecurityGroupSynchronously(ec2Ops, _account.getVpcId());
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - using security group: " + group.getGroupId());
			return group;
		}
		catch (Exception e)
		{
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - Exception during security group creation: " +
				e.getClass().getName() + ": " + e.getMessage());
			throw e;
		}
	}

	//=========================================================================
	@Override
	public List<CloudEngineConfiguration> launchEngines(boolean fail_fast)
		throws Exception
	{
		Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - CALLED with fail_fast=" + fail_fast + ", num_engines=" + _cloud_engine_count);

		// Check PRO tier for cloud launching
		if (!AccountTierService.canUseCloudEngines())
		{
			// The license check comes first, so a refused launch opens no connection and records
			// no feature usage.
			throw new IllegalStateException(
				"Cloud load engines require a PRO license.\n\n" +
				"http://portal.example"
			);
		}

		try
		{
			if (_debug_progress)
				Debug.log.out("AmazonCloudEngineLauncher: Starting launchEngines: fail_fast = " + fail_fast);
	
			//-----------------------------------------------------------------
			// Declare some data:
			List<CloudEngineConfiguration> result = new ArrayList<CloudEngineConfiguration>();

			// Track usage of the cloud engine feature
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CLOUDENG);

			// Use Ec2Operations for AWS SDK-agnostic access
			AmazonConnection connection = (AmazonConnection) _account.createConnection();
			// createConnection returns the account's cached connection, and its EC2 adapter is
			// cached too, so repeated launches reuse one client.
			Ec2Operations ec2Ops = connection.getEc2Operations();

			//-----------------------------------------------------------------
			// Get the descriptor that we plan to use:
			AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe) _provider.getCloudMachineLaunchRecipe(connection);

			// Passing false lets a missing group be created now, instead of being skipped as it is
			// during validation.
			Ec2Operations.SecurityGroupInfo sec_group = getSecurityGroup(best_ami, ec2Ops, false);

			//-----------------------------------------------------------------
			// Create the engine(s):
			while(result.size()<_cloud_engine_count)
			{
				// Each pass asks only for the engines still missing: with 30 requested and 18
				// launched, the next request covers 12 with a minimum of 6.
				final Ec2Operations.RunInstancesSpec req = createLaunchRequest(connection, best_ami, sec_group, _cloud_engine_count-result.size());

				//-------------------------------------------------------------
				// Actually, create the engine(s), one launch at a time:
				final Ec2Operations.RunInstancesResult run_result;
				// The lock is a static object, so runInstances calls from all launchers in the
				// process run one at a time, with the launching and launched log messages kept
				// around each call.
				synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT)
				{
					ControllerLogging.log(DetailedErrorFactory.createCloudLaunchingMessage(req.getMaxCount(), connection.getAccount().getRegion().toString()));
					run_result = ec2Ops.runInstances(req);			
					ControllerLogging.log(new DetailedError("...", "...", "...", "...", new String[0]));
				}
				
				//-------------------------------------------------------------
				// Collect the new instance IDs:
				final Set<String> instance_ids = new HashSet<String>();
				// IDs go into a set for tagging, while registration below still walks the result's
				// instance list.
				for(Ec2Operations.Ec2Instance instance: run_result.getInstances())
					instance_ids.add(instance.getInstanceId());
	
				//-----------------------------------------------------------------
				// Wait for the new instances to become visible before
				// setTags looks for them:
				Thread.sleep((50+instance_ids.size())*100);

				//-------------------------------------------------------------
				// Set the right tags:
				if (_debug_progress)
					Debug.log.out("AmazonCloudEngineLauncher: Setting tags on new instances, numbering: " + run_result.getInstances().size());
				// Before this call the thread pauses (50 + n) × 100 ms for n new instances, for
				// example 5.8 s for 8, so the IDs can be found. setTags ignores ec2Ops and tags
				// through a new adapter built from the account credentials.
				AmazonCloudEngineTags.setTags(ec2Ops, instance_ids, best_ami, _account);

				if (_debug_progress)
					Debug.log.out("AmazonCloudEngineLauncher: Adding new engines to ECM");

				for(Ec2Operations.Ec2Instance instance: run_result.getInstances())
				{
					// Every instance in the batch is registered globally and added to result;
					// growth of result is what ends the while loop.
					final AmazonCloudEngineConfiguration engine = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance.getInstanceId(), connection), instance, best_ami);
					EngineConfigurationManager.INSTANCE.addConfiguration(engine);	
					if (_connection_monitor != null)
						_connection_monitor.registerPendingCloudEngineConnection(engine);
					result.add(engine);
				}
	
				// Reports the size of this batch; the message after the loop reports the total.
				ControllerLogging.log(DetailedErrorFactory.createCloudLaunchedMessage(instance_ids.size(), connection.getAccount().getRegion().toString()));
			}

			ControllerLogging.log(DetailedErrorFactory.createDoneLaunchingMessage(result.size(), connection.getAccount().getRegion().toString()));

			Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - COMPLETED successfully, created " + result.size() + " engines");
			return result;
		}
		catch (Exception e)
		{
			// The throwable is logged along with its message and then rethrown unchanged; engines
			// registered before the failure stay registered.
			Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - EXCEPTION: " +
				e.getClass().getName() + ": " + e.getMessage(), e);
			throw e;
		}
	}

	//=========================================================================
	@Override
	public List<String> validateCanLaunchEngines(boolean fail_fast)
		throws Exception
	{
		// Check early if security key is configured
		String security_key = _account.getSecurityKey();
		// Checked before any connection is created or recipe is chosen, so a missing key pair
		// fails early.
		if (security_key == null || security_key.trim().isEmpty())
		{
			throw new IllegalStateException(
				"Cannot validate EC2 launch without an SSH key pair. " +
				"Please configure a valid EC2 key pair in the AWS account settings. " +
				"To create a key pair: AWS Console → EC2 → Key Pairs → Create Key Pair.");
		}

		//-----------------------------------------------------------------
		// Get the descriptor that we plan to use:
		// Use Ec2Operations for AWS SDK-agnostic access
		AmazonConnection connection = (AmazonConnection) _account.createConnection();
		Ec2Operations ec2Ops = connection.getEc2Operations();
		AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe) _provider.getCloudMachineLaunchRecipe(connection);

		// With validate_only true, a recipe without a group ID gives null here instead of a new
		// group.
		final Ec2Operations.SecurityGroupInfo group = getSecurityGroup(best_ami, ec2Ops, true);

		if (_debug_progress)
			Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines client.dryRun() starting.");

		//-----------------------------------------------------------------
		// Attempt to create a test engine via client.dryRun():
		final Ec2Operations.RunInstancesSpec request = createLaunchRequest(connection, best_ami, group, Math.min(100, _cloud_engine_count));

		// Uses the same static lock as launchEngines, so a dry run never overlaps a real launch in
		// this process.
		synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT)
		{
			try
			{
				// A dry run that reports failure is thrown inside the try. It therefore lands in
				// the catch below and gets the same logging and VPC check as an exception from the
				// call itself.
				Ec2Operations.DryRunResult result = ec2Ops.validateRunInstances(request);
				if (!result.isSuccessful())
				{
					if (_debug_progress)
						Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines was unsuccessful.");
					// Include the actual AWS error message for better troubleshooting
					Debug.log.out("AWS DryRun failed: " + result.getMessage());
					throw new Exception(result.getMessage());
				}
			}
			catch(Exception e)
			{
				// Log the exception details for debugging
				Debug.log.out("AWS DryRun exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
				if (e.getCause() != null)
				{
					Debug.log.out("AWS DryRun exception cause: " + e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());
				}

				// Check if this is the VPC error - if so, provide a better message
				String errorMessage = e.getMessage();
				// Only a message containing VPCIdNotSpecified is replaced, with an
				// IllegalStateException asking for a VPC and subnet; every other exception is
				// rethrown as is.
				if (errorMessage != null &&
				    errorMessage.contains("VPCIdNotSpecified"))
				{
					throw new IllegalStateException(
						"This AWS region requires a VPC to launch instances. " +
						"Please configure a VPC and subnet in your AWS account settings.");
				}
				// For ALL other exceptions from AWS, re-throw them with full details
				Debug.log.out("AmazonCloudEngineLauncher: Re-throwing exception: " + e.getClass().getName());
				throw e;
			}
		}

		//-----------------------------------------------------------------
		// If we got here, no exception was thrown. As such, our list is fine:
		return Collections.singletonList("Validated: " + request);
	}

	//=========================================================================
	// FIELDS
	//=========================================================================
	private static final Object ENGINE_LAUNCH_SYNCHRONIZATION_POINT = new Object();
	/**
	 * Read by both launch paths to gate the extra progress log lines.
	 */
	public static boolean _debug_progress = false;
}//end class
