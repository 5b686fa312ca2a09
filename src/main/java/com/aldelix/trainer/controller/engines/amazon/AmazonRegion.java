package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.util.TextFactory;

/**
 * Each constant holds a display name, the AWS region code and the id used by getRegion. The
 * display names are resolved once, when the enum loads.
 */
public enum AmazonRegion implements CloudDatacenter {

    //             Name                        AWS Region
    //             |                           |               Region Id
    //             |                           |               | 
    AZ_REGION_US(TextFactory.getText("USA_East"), "us-east-1", "us-east"),
    /**
     * The ids are not derived from the region code. Some equal it (ca-central-1) and others are
     * short forms (eu-west), so each must be kept exactly as it is.
     */
    AZ_REGION_EU(TextFactory.getText("EU_West"), "eu-west-1", "eu-west"),
    AZ_REGION_US_WEST(TextFactory.getText("USA_West"), "us-west-1", "us-west"),
    AZ_REGION_US_NORTHWEST(TextFactory.getText("USA_Northwest"), "us-west-2", "us-northwest"),
    AZ_REGION_CANADA(TextFactory.getText("Canada"), "ca-central-1", "ca-central-1"),
    AZ_REGION_AP_SE(TextFactory.getText("Asia_Pacific_Southeast"), "ap-southeast-1", "ap-se"),
    AZ_REGION_AP_TOKYO(TextFactory.getText("Asia_Pacific_Tokyo"), "ap-northeast-1", "ap-tokyo"),
    AZ_REGION_SA(TextFactory.getText("South_America"), "sa-east-1", "sa-saopaulo"),
    AZ_REGION_AUS(TextFactory.getText("Australia"), "ap-southeast-2", "ap-australia"),
     /*
      * Region: Asia Pacific (Seoul)
      *      AWS Region: ap-northeast-2
      *      AWS Hostname: ec2.ap-northeast-2.amazonaws.com
      *      Application Portal ID: ap-northeast-2
      *      Application Portal Geographical Descriptor: Asia_Pacific_Seoul
      */
    AZ_REGION_AP_SEOUL(TextFactory.getText("Asia_Pacific_Seoul"), "ap-northeast-2", "ap-northeast-2"),
    /*
     * Region: Asia Pacific (Mumbai)
     *      AWS Region: ap-south-1
     *      AWS Hostname: ec2.ap-south-1.amazonaws.com
     *      Application Portal ID: ap-south-1
     *      Application Portal Geographical Descriptor: Asia_Pacific_Mumbai
     */
    AZ_REGION_AP_MUMBAI(TextFactory.getText("Asia_Pacific_Mumbai"), "ap-south-1", "ap-south-1"),
    /*
     * Region: EU Central (Frankfurt)
     *      AWS Region: eu-central-1
     *      AWS Hostname: ec2.eu-central-1.amazonaws.com
     *      Application Portal ID: eu-central-1
     *      Application Portal Geographical Descriptor: EU_Central
     */
    AZ_REGION_EU_FRANKFURT(TextFactory.getText("EU_Central"), "eu-central-1", "eu-central-1"),

    /*
     * Region: US East (Ohio)
     *      AWS Region: us-east-2
     *      AWS Hostname: ec2.us-east-2.amazonaws.com
     *      Application Portal ID: us-east2
     *      Application Portal Geographical Descriptor: USA_East2
     */
    AZ_REGION_US_EAST2(TextFactory.getText("USA_East2"), "us-east-2", "us-east2"),
    /*
     * Region: Canada (West)
     *      AWS Region: ca-west-1
     *      AWS Hostname: ec2.ca-west-1.amazonaws.com
     *      Application Portal ID: ca-west-1
     *      Application Portal Geographical Descriptor: Canada_West
     */
    AZ_REGION_CANADA_WEST(TextFactory.getText("Canada_West"), "ca-west-1", "ca-west-1");
    
    private final String _name;
    private final String _region;
    private final String _id;
    
    
    private AmazonRegion(final String name, final String region, final String id) {
        _name = name;
        _region = region;
        _id = id;
    }
    
    public String getName() {
        return _name;
    }

    public String getHostname() {
        // Built from the region code; for example, us-west-2 gives ec2.us-west-2.amazonaws.com.
        return new StringBuilder("ec2.").append(_region).append(".amazonaws.com").toString();
    }
    
    public String getId() {
        return _id;
    }
    
    public String getAWSRegionIdentifier() {
        return _region;
    }

    /**
     * Returns the same value as getAWSRegionIdentifier.
     */
    public String getAWSRegion() {
        return _region;
    }

    @Override
    public String getCloudProvider() {
        // Looked up on every call, unlike the display name, which is fixed when the enum loads.
        return TextFactory.getText("Cloud_Provider.Amazon");
    }

    @Override
    public String getRegionName() {
        return getName();
    }

    /**
     * Matches the id column exactly and with case, not the region code. "us-east" returns
     * AZ_REGION_US, while "us-east-1" throws. Never returns null; a null code throws
     * NullPointerException.
     */
    public static AmazonRegion getRegion(String code) {
        for(AmazonRegion region : values()) {
            if(code.equals(region.getId())) {
                return region;
            }
        }
        throw new IllegalArgumentException("AmazonRegion does not exist for code: " + code);
    }

    @Override
    public String toString() {
        // The "AWS EC2" prefix appears only here; getName and getRegionName return the bare
        // display name.
        return "AWS EC2 " + _name;
    }
}
