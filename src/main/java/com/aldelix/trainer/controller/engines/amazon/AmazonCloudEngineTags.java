package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for assigning tags to Launch-on-Demand AMIs
 * and for reading them back from instances.
 */
public class AmazonCloudEngineTags
{//start class
	//=============================================================================
	private static final String WPI_THIS_IS_A = "wpi:this-is-a";
	/**
	 * Tag keys are read back by retrieveTags to recognize engines. Only testcase type, user data
	 * and installation ID are read; the version and marker tags are written only.
	 */
	private static final String WPI_CONTROLLER_VERSION = "wpi:controller-version";
	private static final String WPI_TESTCASE_TYPE = "wpi:testcase-type";
	private static final String WPI_USER_DATA = "wpi:user-data";
	private static final String WPI_INSTALLATION_ID = "wpi:controller-installation-id";
	private static final String WEB_PERFORMANCE_LOAD_TESTER = "Example Load Tester";

	//=============================================================================
	/**
	 * Creates tags required to configure the load engine and returns them
	 * in a Map.
	 */
	public static Map<String,String> createTagsForLaunchRecipe(AmazonAMICloudMachineLaunchRecipe ami)
	{
		//-------------------------------------------------------------------------
		// Generate the list of tags:
		final Map<String,String> tags = new HashMap<String,String>();
		tags.put(WPI_CONTROLLER_VERSION, SystemProperties.getInstance().getSoftwareVersion().toString());
		tags.put(WPI_TESTCASE_TYPE, ami.getTestcaseType().toString());
		// This installation ID is the tag retrieveTags matches to claim an instance as ours.
		tags.put(WPI_INSTALLATION_ID, UsageLoggingManager.getInstance().getIID());

		tags.put(WPI_THIS_IS_A, "This is a Load Engine");

		// Stored by name; retrieveTags turns the name back into a file with
		// getUserDataConfigurationFile.
		if (ami.getUserData() != null)
			tags.put(WPI_USER_DATA, ami.getUserData().getName());
		
		return tags;
	}

	//=============================================================================
	/**
	 * Copies the known tags from an Amazon instance descriptor to our recipe.
	 *
	 * @param instanceTags the tags from a fully described AWS instance.
	 * @param ami the recipe to fill-in key parameters into. Usually empty.
	 * @return true if this is one of OUR load engines, false otherwise.
	 */
	public static boolean retrieveTags(Map<String,String> instanceTags, AmazonAMICloudMachineLaunchRecipe ami)
	{
		// Only a matching installation ID marks the instance as ours. Testcase type and user data
		// are copied into the recipe even when it is not recognized.
		boolean recognized = false;

		if(instanceTags != null)
		{
			for(Map.Entry<String,String> entry: instanceTags.entrySet())
			{
				String key = entry.getKey();
				String value = entry.getValue();

				if(WPI_TESTCASE_TYPE.equals(key))
					ami.setTestcaseType(new TestcaseType(value));
				else if (WPI_USER_DATA.equals(key))
					ami.setUserData(UserDataEngines.getUserDataConfigurationFile(value));
				else if(WPI_INSTALLATION_ID.equals(key))
				{
					// A null tag value compares unequal, so it is not recognized.
					if(UsageLoggingManager.getInstance().getIID().equals(value))
						recognized = true;
				}
			}
		}

		return recognized;
	}

	//=============================================================================
	/**
	 * Assigns the launch recipe's tags to the given instances.
	 *
	 * @param ec2Ops not used; the tags are created through a new Ec2Operations for the account.
	 * @param instance_ids list of AWS instance IDs to tag.
	 * @param launch_recipe the recipe containing tag parameters.
	 * @param account the AWS account configuration.
	 */
	public static void setTags(Object ec2Ops, Collection<String> instance_ids, AmazonAMICloudMachineLaunchRecipe launch_recipe, AmazonConfiguration account)
	{
		//-------------------------------------------------------------------------
		// No work?
		if (instance_ids == null || instance_ids.isEmpty() || launch_recipe == null || account == null)
			return;

		//-------------------------------------------------------------------------
		// Generate tags
		final Map<String,String> tags = createTagsForLaunchRecipe(launch_recipe);

		//-------------------------------------------------------------------------
		// Use Ec2Operations for AWS SDK-agnostic tag creation
		Ec2Operations fixedOps = AwsServiceFactory.createEc2Operations(
		    account.getAccessKeyId(),
		    account.getSecretKey(),
		    account.getRegion().getAWSRegionIdentifier()
		);

		// The ec2Ops argument is ignored. Every call builds a new client from the account's key,
		// secret and region.
		List<String> instanceIdList = new ArrayList<>(instance_ids);
		fixedOps.createTags(instanceIdList, tags);
	}
}//end class
