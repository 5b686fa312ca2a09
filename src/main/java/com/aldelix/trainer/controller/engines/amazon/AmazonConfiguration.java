/*
 * Holds one AWS account's settings as named string properties through the base class's getString
 * and setString. The getters fill in defaults: empty strings for the access key and secret, null
 * for the key pair, VPC and subnet, and the US region when the stored value is missing or fails to
 * parse. The class also hands out a single cached AmazonConnection and this account's launcher.
 * differentiate moves the account off regions that other Amazon accounts already use.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * This class contains a collection of configuration parameters for a particular
 * AWS account.
 */
public class AmazonConfiguration extends CloudAccountConfiguration
{//start class
	//-------------------------------------------------------------------
	// TRANSIENT:
	private transient AmazonConnection _cachedConnection;

	//-------------------------------------------------------------------
	public AmazonConfiguration(File file)
		throws IOException
	{
	    // Only the file's properties are loaded here; unlike the no-argument constructor, this
	    // constructor applies no default name.
	    load(file);
	}

	//-------------------------------------------------------------------
	public AmazonConfiguration()
	{
		setName(TextFactory.getText("CloudAccounts.amazon.default_account_name"));
	}

	//-------------------------------------------------------------------
	public AmazonConfiguration(String account_id, String secret_key, AmazonRegion region)
	{
		// Sets only the credentials and region; the key pair, VPC and subnet stay unset.
		setAccessKeyId(account_id);
		setSecretKey(secret_key);
		setRegion(region);
	}

	//-------------------------------------------------------------------
	@Override
	public CloudAccountConfiguration clone()
	{
		AmazonConfiguration result = new AmazonConfiguration();
		// Properties are copied first, then a new internal ID gives the clone its own identity;
		// hashCode folds that ID in.
		result.importProperties(this);
		result.regenerateInternalId();
		return result;
	}

	//-------------------------------------------------------------------
	@Override
	public String getAccountTypeIdentifier()
	{
	    // Returns the constant that identifies the Amazon account type, the same for every
	    // instance.
	    return ID;
	}

	//-------------------------------------------------------------------
	@Override
	public String getDisplayName()
	{
		// A missing key pair shows as the text null, because getSecurityKey defaults to null and
		// string concatenation prints it that way.
		return getName() + " [" + getRegion().getName() + " / " + getSecurityKey() + "]";
	}

	//-------------------------------------------------------------------
	@Override
	public void differentiate(List<CloudAccountConfiguration> others)
	{
		// Starts from every region and removes those used by other Amazon accounts; only this
		// object itself is skipped, by identity. If others use only the US region and this one
		// does too, it moves to the region CollectionUtils.first picks from the rest. If every
		// region is taken, the region stays as it is.
		Set<AmazonRegion> available_regions = EnumSet.allOf(AmazonRegion.class);
		for (CloudAccountConfiguration other: others)
		{
			if (other instanceof AmazonConfiguration && other != this)
				available_regions.remove(((AmazonConfiguration)other).getRegion());
		}

		if (available_regions.size() > 0 && !available_regions.contains(getRegion()))
			setRegion(CollectionUtils.first(available_regions));
	}

	//-------------------------------------------------------------------
	public void setAccessKeyId(String id)
	{
		setString(ACCESS_ID, id);
	}

	//-------------------------------------------------------------------
	public String getAccessKeyId()
	{
		return getString(ACCESS_ID, "");
	}

	//-------------------------------------------------------------------
	public void setSecretKey(String id)
	{
		setString(SECRET_KEY, id);
	}

	//-------------------------------------------------------------------
	public String getSecretKey()
	{
		return getString(SECRET_KEY, "");
	}

	//-------------------------------------------------------------------
	public void setRegion(AmazonRegion region)
	{
		// region must be non-null; only its ID string is stored, and getRegion maps it back.
		setString(REGION, region.getId());
	}

	//-------------------------------------------------------------------
	public AmazonRegion getRegion()
	{
		try
		{
			// An unset region reads as "us", and any exception from the lookup falls back to
			// AZ_REGION_US, so a bad stored value still yields a usable region.
			return AmazonRegion.getRegion(getString(REGION, "us"));
		}
		catch (Exception e)
		{
			return AmazonRegion.AZ_REGION_US;
		}
	}

	//-------------------------------------------------------------------
	@Override
	public CloudDatacenter getDatacenter()
	{
		return getRegion();
	}

	//-------------------------------------------------------------------
	public void setSecurityKey(String key_name)
	{
		setString(SECURITY_KEY, key_name);
	}

	//-------------------------------------------------------------------
	public String getSecurityKey()
	{
		// Returns null when unset, and both launch paths in AmazonCloudEngineLauncher reject that.
		return getString(SECURITY_KEY, null);
	}

	//-------------------------------------------------------------------
	@Override
	public CloudEngineLauncher createCloudEngineLauncher(ICloudMachineLaunchRecipeProvider provider, int num_engines, CloudEngineConnectionMonitor connection_monitor)
	{
		return new AmazonCloudEngineLauncher(this, provider, num_engines, connection_monitor);
	}

	//-------------------------------------------------------------------
	@Override
	public CloudAccountConnection<AmazonCloudEngineConfiguration> createConnection()
	{
		// The connection is created once per object and is transient, so it is not serialized. Its
		// EC2 adapter is built from the credentials and region on first use, so setter calls made
		// after that do not reach the existing adapter.
		if (_cachedConnection == null)
			_cachedConnection = new AmazonConnection(this);

		return _cachedConnection;
	}

	//-------------------------------------------------------------------
	/**
	 * Sets the VPC ID to use for security group creation.
	 * @param vpcId The VPC ID (e.g., "vpc-xxxxxxxxx")
	 */
	public void setVpcId(String vpcId)
	{
		setString(VPC_ID, vpcId);
	}

	//-------------------------------------------------------------------
	/**
	 * Gets the VPC ID to use for security group creation.
	 * May be null if not configured.
	 */
	public String getVpcId()
	{
		// Returns null when unset, and that null is passed as is to the launcher's security-group
		// setup.
		return getString(VPC_ID, null);
	}

	//-------------------------------------------------------------------
	public void setSubnetId(String id)
	{
	    setString(SUBNET_ID, id);
	}

	//-------------------------------------------------------------------
	public String getSubnetId()
	{
	    return getString(SUBNET_ID, null);
	}


	//-------------------------------------------------------------------
	@Override
	public int hashCode()
	{
		// The region's ID is part of the hash, so an account stored as a hash key must not have
		// its region changed while it is stored.
		return getClass().hashCode() ^ getInternalId().hashCode() ^ getRegion().getId().hashCode();
	}

	//-------------------------------------------------------------------
	// FIELDS
	//-------------------------------------------------------------------
	public static final String ID = "Az-";
	private static final String ACCESS_ID = "id"; // a.k.a. username
	private static final String SECRET_KEY = "secret"; // a.k.a. password
	private static final String REGION = "region";
	private static final String SECURITY_KEY = "security_key";
	public static final String WP_SECURITY_GROUP_NAME = "WPLoadEngine";
	private static final String VPC_ID = "vpc_id";
	private static final String SUBNET_ID = "subnet_id";

	// Owner account of the public load engine AMIs.
	public static final String WP_OWNER = "YOUR_AMI_OWNER_ACCOUNT_ID";
	
	//-------------------------------------------------------------------
}//end class
