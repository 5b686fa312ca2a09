package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.util.TextFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents basic information required to authenticate a cloud account
 * with Amazon EC2
 */
public class AmazonConfiguration extends CloudAccountConfiguration 
{
	public static final String ID = "Az-";
	
	public static final String WP_SECURITY_GROUP_NAME = "WPLoadEngine";	/* Default name of the security group */
	public static final String WP_OWNER = "000000000000";
	
	/**
	 * Constructor. Create an Amazon configuration from an existing file.
	 * @param source file from which the information is formed
	 * @throws IOException
	 */
	public AmazonConfiguration(File source) throws IOException
	{
		load(source);
	}
	
	/**
	 * Default constructor. Creates a blank account with no authentication information
	 */
	public AmazonConfiguration()
	{
		setName(TextFactory.getText("CloudAccounts.amazon.default_account_name"));
	}
	
	/**
	 * Creates a new account with authentication data. 
	 * @param account - Amazon supplied account number
	 * @param key - Amazon supplied security key
	 * @param region - hosting region for the EC2 services
	 */
	public AmazonConfiguration(String account, String key, AmazonRegion region)
	{
		setAccessKeyId(account);
		setSecretKey(key);
		setRegion(region);
	}
	
	@Override
	public String getAccountTypeIdentifier()
	{
		return ID;
	}
	
	/**
	 * Sets the Amazon account number
	 */
	public void setAccessKeyId(String account)
	{
		setString("id", account);
	}
	
	/**
	 * @return Amazon account number / access key
	 */
	public String getAccessKeyId()
	{
		return getString("id", "");
	}

	/**
	 * Sets Amazon security key.
	 */
	public void setSecretKey(String key)
	{
		setString("secret", key);
	}
	
	/**
	 * @return Amazon security key
	 */
	public String getSecretKey()
	{
		return getString("secret", "");
	}
	
	/**
	 * Sets the hosting region for the EC2 services
	 */
	public void setRegion(AmazonRegion region)
	{
		setString("region", region.getId());
	}

	/**
	 * @return hosting region for the EC2 services associated with this account
	 */
	public AmazonRegion getRegion()
	{
		try
		{ return AmazonRegion.getRegion(getString("region", "us")); }
		catch (Exception e)
		{ return AmazonRegion.AZ_REGION_US; }
	}
	
	/**
	 * Sets security key used to connect to the EC2
	 */
	public void setSecurityKey(String name)
	{
		setString("security_key", name);
	}

	/**
	 * @return security key used to connect to the EC2
	 */
	public String getSecurityKey()
	{
		return getString("security_key", null);
	}
	
	/**
	 * @return hash combining the internal id and the region of the account
	 */
	@Override
	public int hashCode()
	{
		return getClass().hashCode() ^ getInternalId().hashCode() ^ getRegion().getId().hashCode();
	}

	@Override
	public void differentiate(List<CloudAccountConfiguration> other_configurations)
	{
		List<AmazonRegion> available_regions = new ArrayList<AmazonRegion>(Arrays.asList(AmazonRegion.REGIONS));
		for (CloudAccountConfiguration other_config : other_configurations)
			if (other_config instanceof AmazonConfiguration && other_config != this)
				available_regions.remove(((AmazonConfiguration)other_config).getRegion());
		
		if (available_regions.size() > 0)
		{
			if (!available_regions.contains(getRegion()))
				setRegion(available_regions.get(0));
		}
	}

	@Override
	public String getDisplayName()
	{
		return getName() + " [" + getRegion().getName() + " / " + getSecurityKey() + "]";
	}

	@Override
	public CloudAccountConfiguration clone()
	{
		AmazonConfiguration clone = new AmazonConfiguration();
		clone.importProperties(this);
		clone.regenerateInternalId();
		return clone;
		
	}
}
