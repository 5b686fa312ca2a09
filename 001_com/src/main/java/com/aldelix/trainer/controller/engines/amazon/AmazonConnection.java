package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.Image;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Account-level EC2 access: clients, launch recipes and engine groups for one AmazonConfiguration.
 */
public class AmazonConnection extends CloudAccountConnection<AmazonCloudEngineConfiguration>
{
	public AmazonConnection(AmazonConfiguration account) {
		super(account);
	}
	
	@Override 
	public AmazonConfiguration getAccount() {
		return (AmazonConfiguration) this._account;
	}
	
	/**
	 * @param fail_fast False to retry a controlled number of times on connection issues
	 * @return An EC2 Amazon connection to pass into various Amazon API calls.
	 */
	public AmazonEC2 getConnection(boolean fail_fast) {
		// Comes from the same factory call as getAsyncConnection, returned through the synchronous
		// interface.
		return Ec2ClientFactory.getAsyncClient(this.getAccount(), fail_fast);
	}
	
	/**
	 * @param fail_fast False to retry a controlled number of times on connection issues
	 * @return An async client for the EC2 services indicated by the account details.
	 */
	public AmazonEC2Async getAsyncConnection(boolean fail_fast) {
		return Ec2ClientFactory.getAsyncClient(this.getAccount(), fail_fast);
	}

	
	
	/**
	 * @return The custom launch recipes plus those of the recognized load engine images.
	 */
	@Override
	public Collection<AmazonAMICloudMachineLaunchRecipe> getCloudLaunchRecipes() throws Exception {
		
		// Custom recipes come first in the result, followed by those built from images.
		ArrayList<AmazonAMICloudMachineLaunchRecipe> descriptors = CloudMachineLaunchRecipe.getCustomAMICloudLaunchRecipes(this.getAccount());

		
		// Uses fail_fast true, so connection problems are not retried here.
		final DescribeImagesResult result = this.getConnection(true).describeImages(Ec2Controller.createDescribeLoadEngineImagesRequest());

		descriptors.ensureCapacity(descriptors.size() + result.getImages().size());
		for (final Image image : result.getImages()) {
			try {
				// Images that convert to null or throw are left out; a failed one is only logged
				// with its location.
				AmazonAMICloudMachineLaunchRecipe descriptor = Ec2Controller.imageToLaunchRecipe(image, this.getAccount());
				if (descriptor != null) {
					descriptors.add(descriptor);
				}
			} catch (Exception e) {
				Debug.log.out("AmazonConnection.getCloudImageDescriptors() - unrecognized AMI descriptor location: "
						+ image.getImageLocation());
			}
		}
		return descriptors;
	}

	@Override
	public CloudEngineGroup<AmazonCloudEngineConfiguration> createNewEngineGroup() {
		return new AmazonEngineGroup(this);
	}
}
