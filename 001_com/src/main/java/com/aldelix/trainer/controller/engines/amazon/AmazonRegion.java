package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.util.TextFactory;

/**
 * Amazon region objects encapsulate the set of options allowed in specifying an AWS region,
 * along with EC2 endpoint parameters.
 */
public enum AmazonRegion implements CloudDatacenter {
	/**
	 * The third argument is the serialized id that getRegion matches on. Changing it breaks lookup
	 * of stored values, while the display name comes from TextFactory.
	 */
	AZ_REGION_US         (TextFactory.getText("USA_East"), Regions.US_EAST_1, "us-east"),
	AZ_REGION_EU         (TextFactory.getText("EU_West"), Regions.EU_WEST_1, "eu-west"),
	AZ_REGION_US_WEST    (TextFactory.getText("USA_West"), Regions.US_WEST_1, "us-west"),
	AZ_REGION_US_NORTHWEST (TextFactory.getText("USA_Northwest"), Regions.US_WEST_2, "us-northwest"),
	AZ_REGION_AP_SE      (TextFactory.getText("Asia_Pacific_Southeast"), Regions.AP_SOUTHEAST_1, "ap-se"),
	AZ_REGION_AP_TOKYO   (TextFactory.getText("Asia_Pacific_Tokyo"), Regions.AP_NORTHEAST_1, "ap-tokyo"),
	AZ_REGION_SA         (TextFactory.getText("South_America"), Regions.SA_EAST_1, "sa-saopaulo"),
	AZ_REGION_AUS        (TextFactory.getText("Australia"), Regions.AP_SOUTHEAST_2, "ap-australia")
	;
	
	private AmazonRegion(String name, Regions region, String id) {
		_name = name;
		_region = region;
		_id = id;
	}
	
	/**
	 * Retrieves the user-friendly name of the region
	 * 
	 * @return the regional name
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * Retrieves the Amazon hostname for this region.
	 * 
	 * @return the hostname
	 */
	public String getHostname() {
		// The endpoint is resolved from the SDK's region metadata on every call.
		return Region.getRegion(_region).getServiceEndpoint("ec2");
	}
	
	/**
	 * Returns a unique identifier for serialization
	 * 
	 * @return a unique identifier
	 */
	public String getId() {
		return _id;
	}
	
	/**
	 * Returns the AWS region identifier this enum literal refers to
	 * 
	 * @return the region identifier
	 */
	public Regions getAWSRegionIdentifier() {
		return _region;
	}

	/**
	 * Returns the AWS region object this enum literal refers to
	 * 
	 * @return the region-specific object
	 */
	public Region getAWSRegion() {
		return Region.getRegion(_region);
	}
	
	/** {@inheritDoc} */
	@Override
	public String getCloudProvider() {
		return TextFactory.getText("Cloud_Provider.Amazon");
	}
	
	/** {@inheritDoc} */
	@Override
	public String getRegionName() {
		return getName();
	}
	
	
	/**
	 * Returns the enum instance associated to the Amazon region represented by the id
	 * 
	 * @param code the associated identifier
	 * @return the associated enum literal
	 * @throws IllegalArgumentException thrown if no such enum literal exists
	 */
	public static AmazonRegion getRegion(String code) {
		for(AmazonRegion region: values()) {
			// A null code throws NullPointerException here. An unknown code falls through to
			// IllegalArgumentException.
			if(code.equals(region.getId())) return region;
		}
		throw new IllegalArgumentException("AmazonRegion does not exist for code: " + code);
	}

	@Override
	public String toString() {
		// The "AWS EC2" prefix keeps the provider visible wherever only the region is printed.
		return "AWS EC2 " + _name;
	}
	
	/** user-friendly regional name */
	private final String _name;
	
	/** the region identifier used in AWS calls */
	private final Regions _region;
	
	/** the region identifier used in serialization */
	private final String _id;
}
