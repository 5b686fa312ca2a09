/*
 * Lists the EC2 regions with a display name, endpoint hostname and short id. The short id is what
 * AmazonConfiguration stores and looks up again through getRegion.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.util.TextFactory;

/**
 * Enumeration of the supported regions
 */
public enum AmazonRegion 
{
	/**
	 * Display names are taken from TextFactory once, when the enum class is initialised.
	 */
	AZ_REGION_US (TextFactory.getText("USA_East"), "us-east-1.ec2.amazonaws.com", "us-east"),
	AZ_REGION_EU (TextFactory.getText("EU_West"), "eu-west-1.ec2.amazonaws.com", "eu-west"),
	AZ_REGION_US_WEST (TextFactory.getText("USA_West"), "us-west-1.ec2.amazonaws.com", "us-west"),
	AZ_REGION_US_NORTHWEST (TextFactory.getText("USA_Northwest"), "us-west-2.ec2.amazonaws.com", "us-northwest"),
	AZ_REGION_AP_SE (TextFactory.getText("Asia_Pacific_Southeast"), "ec2.ap-southeast-1.amazonaws.com", "ap-se"),
	AZ_REGION_AP_TOKYO (TextFactory.getText("Asia_Pacific_Tokyo"), "ec2.ap-northeast-1.amazonaws.com", "ap-tokyo"),
	AZ_REGION_SA (TextFactory.getText("South_America"), "ec2.sa-east-1.amazonaws.com", "sa-saopaulo");
	
	private AmazonRegion(String name, String url, String id)
	{
		_name = name;
		_url = url;
		_id = id;
	}
	
	public String getName()
	{ return _name; }

	public String getHostname()
	{ return _url; }
	
	public String getId()
	{ return _id; }
	
	public static AmazonRegion getRegion(String id)
	{
		// This is a linear search by short id; for example "eu-west" returns AZ_REGION_EU. A null
		// id throws NullPointerException and an unknown id throws IllegalArgumentException.
		for (AmazonRegion region : REGIONS)
			if (id.equals(region.getId()))
				return region;
		
		throw new IllegalArgumentException("AmazonRegion does not exist for code: " + id);
	}
	
	private final String _name;
	private final String _url;
	private final String _id;
	
	/**
	 * The order here, not the declaration order, decides which free region
	 * AmazonConfiguration.differentiate picks first. For example, if US East is taken, US West
	 * comes next.
	 */
	public static AmazonRegion[] REGIONS = {
		AZ_REGION_US, AZ_REGION_US_WEST, AZ_REGION_US_NORTHWEST, AZ_REGION_EU, AZ_REGION_AP_SE, AZ_REGION_AP_TOKYO, AZ_REGION_SA
	};
}
