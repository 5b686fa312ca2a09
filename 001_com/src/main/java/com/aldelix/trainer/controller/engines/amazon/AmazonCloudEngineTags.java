package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.Collection;

/**
 * Writes and reads the EC2 tags that mark instances as load engines of this installation.
 */
public class AmazonCloudEngineTags {

	/**
	 * Tag the given instances with the controller version, testcase type, installation id and user data name.
	 */
	public static void setTags(AmazonEC2 client, Collection<String> instance_ids,
			AmazonAMICloudMachineLaunchRecipe ami) {
		
		
		// All instances in one call get the same tags; withTags adds to the request's tag list,
		// not replacing it.
		CreateTagsRequest req = new CreateTagsRequest()
			.withResources(instance_ids)
			.withTags(
				new Tag().withKey(WPI_CONTROLLER_VERSION).withValue(SystemProperties.getInstance().getSoftwareVersion().toString()),
				new Tag().withKey(WPI_TESTCASE_TYPE).withValue(ami.getTestcaseType().toString()),
				new Tag().withKey(WPI_INSTALLATION_ID).withValue(UsageLoggingManager.getInstance().getIID()),
				new Tag().withKey(WPI_THIS_IS_A).withValue("This is a Load Engine")
			);

		
		// Tag the user data name only if the recipe has user data.
		if(ami.getUserData() != null) {
			// Matches createLaunchRequest, which sends user data only when the recipe has some.
			req.withTags(new Tag().withKey(WPI_USER_DATA).withValue(ami.getUserData().getName()));
		}

		client.createTags(req);
	}

	/**
	 * Get the tags from the AWS Instance object that tells us what type this engine is/was launched as.
	 * 
	 * @param instance A non-null Instance object from Amazon; has tags describing its state.
	 * @param ami a non-null AMI object that gets its attributes set from the instance tags.
	 * @return True if the instance has data that suggests it is of this type
	 */
	public static boolean retrieveTags(Instance instance, final AmazonAMICloudMachineLaunchRecipe ami)
	{
		// Testcase type and user data are set on ami even when the instance turns out not to be
		// recognized.
		boolean recognized = false;
		for(Tag t : instance.getTags()) {
			if(WPI_TESTCASE_TYPE.equals(t.getKey())) {
				ami.setTestcaseType(new TestcaseType(t.getValue()));
			} else if(WPI_USER_DATA.equals(t.getKey())) {
				ami.setUserData(UserDataEngines.getUserDataConfigurationFile(t.getValue()));
			} else if(WPI_INSTALLATION_ID.equals(t.getKey())) {
				// Only an exact installation id match marks the instance as launched from here.
				if(UsageLoggingManager.getInstance().getIID().equals(t.getValue())) {
					// Note, we might want to consider a instance id that matches by location (i.e. when installed
					// in a sub-directory) or by a similar IID. For now we will be exact until someone has an issue.
					recognized = true;
				}
			}
		}
		// False when the instance has no tags, or no matching installation id tag.
		return recognized;

	}

	/**
	 * These keys must stay the same in setTags and retrieveTags, or already running instances will
	 * no longer be recognized.
	 */
	private static final String WPI_THIS_IS_A        = "wpi:this-is-a";
	private static final String WPI_CONTROLLER_VERSION    = "wpi:controller-version";
	private static final String WPI_TESTCASE_TYPE            = "wpi:testcase-type";
	private static final String WPI_USER_DATA                  = "wpi:user-data";
	private static final String WPI_INSTALLATION_ID    = "wpi:controller-installation-id";

	private static final String WEB_PERFORMANCE_LOAD_TESTER = "Acme Stress Suite";

}
