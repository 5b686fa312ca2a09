package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * Launch recipe for an EC2 image; it reports ID as its image type identifier so recipes of this
 * kind can be told apart.
 */
public class AmazonAMICloudMachineLaunchRecipe extends CloudMachineLaunchRecipe {

	private static final long serialVersionUID = -4991737057177256495L;

	/**
	 * The type of this instance.
	 * 
	 */
	public static final String ID = "AzAmi-";

	public AmazonAMICloudMachineLaunchRecipe() {
		super();
	}

	/**
	 * 
	 * Create a CloudMachineLaunchRecipe with the given parent account.
	 * 
	 * @param account_id
	 *            The non-null parent account id string.
	 */
	public AmazonAMICloudMachineLaunchRecipe(String account_id) {
		super(account_id);
	}

	@Override
	public String getImageTypeIdentifier() {
		// Must stay equal to ID, which is the value this type is known by.
		return ID;
	}

}
