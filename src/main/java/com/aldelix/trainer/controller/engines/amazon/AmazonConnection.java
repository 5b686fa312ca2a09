package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.util.Debug;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.Ec2Operations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class stores an active connection to a particular Amazon AWS account.
 *
 * It obtains the launch recipes of the account and creates engine groups.
 * 
 * @see CloudAccountConnection
 * @see AmazonConfiguration
 */

public class AmazonConnection extends CloudAccountConnection<AmazonCloudEngineConfiguration>
{//start class

	/**
	 * Constructor.
	 * @param account the account in question.
	 */
	public AmazonConnection(AmazonConfiguration account)
	{
		super(account);
	}

	/**
	 * @return the account that this connection relates to.
	 */
	@Override
	public AmazonConfiguration getAccount()
	{
		// Instances built here always hold an AmazonConfiguration, since the constructor takes
		// only that.
		return (AmazonConfiguration) _account;
	}

	/**
	 * @param fail_fast ignored
	 * @return an Ec2Operations instance for synchronous operations
	 * @deprecated Use {@link #getEc2Operations()} instead
	 */
	@Deprecated
	public Ec2Operations getConnection(boolean fail_fast)
	{
		// Note: fail_fast parameter is ignored.
		return getEc2Operations();
	}

	/**
	 * @param fail_fast ignored
	 * @return an Ec2Operations instance for asynchronous operations
	 * @deprecated Use {@link #getEc2Operations()} instead
	 */
	@Deprecated
	public Ec2Operations getAsyncConnection(boolean fail_fast)
	{
		// Note: fail_fast parameter is ignored.
		return getEc2Operations();
	}

	/**
	 * Custom recipes come first, then the load engine AMIs listed by EC2.
	 */
	@Override
	public Collection<AmazonAMICloudMachineLaunchRecipe> getCloudLaunchRecipes()
		throws Exception
	{
		//-----------------------------------------------------------------
		// Launch recipes that have already been instantiated in the past:
		ArrayList<AmazonAMICloudMachineLaunchRecipe> descriptors = CloudMachineLaunchRecipe.getCustomAMICloudLaunchRecipes(this.getAccount());

		//-----------------------------------------------------------------
		// Amazon-specific provisioned AMIs.
		// Get the list of AMIs from the AWS connection as available. The getEc2Operations()
		// method creates the adapter the first time it's called.
		List<Ec2Operations.AmiInfo> images = this.getEc2Operations().describeImages(Ec2Controller.createDescribeLoadEngineImagesFilter());
		descriptors.ensureCapacity(descriptors.size()+images.size());

		for(Ec2Operations.AmiInfo image: images)
		{
			try
			{
				// A failing image is logged and skipped, so one bad AMI does not stop the listing.
				// A null recipe is also skipped.
				AmazonAMICloudMachineLaunchRecipe descriptor = Ec2Controller.imageToLaunchRecipe(image, getAccount());

				if (descriptor != null)
					descriptors.add(descriptor);
			}
			catch(Exception exception)
			{
				Debug.log.out("AmazonConnection.getCloudImageDescriptors() - unrecognized AMI descriptor: " + image.getName());
			}
		}
		
		return descriptors;
	}

	@Override
	public CloudEngineGroup<AmazonCloudEngineConfiguration> createNewEngineGroup()
	{
		return new AmazonEngineGroup(this);
	}

	// Cached Ec2Operations instance
	private Ec2Operations _ec2Operations = null;

	/**
	 * Returns the Ec2Operations adapter for AWS operations.
	 * The adapter is created on first use and cached.
	 */
	public Ec2Operations getEc2Operations()
	{
		// Credentials and region are read only on first use; later account changes do not reach
		// this cached client.
		if (_ec2Operations == null)
		{
			Debug.log.out("AmazonConnection.getEc2Operations() - Creating NEW EC2 adapter (will be cached)");
			_ec2Operations = AwsServiceFactory.createEc2Operations(
			    getAccount().getAccessKeyId(),
			    getAccount().getSecretKey(),
			    getAccount().getRegion().getAWSRegionIdentifier()
			);
		}
		return _ec2Operations;
	}
}//end class
