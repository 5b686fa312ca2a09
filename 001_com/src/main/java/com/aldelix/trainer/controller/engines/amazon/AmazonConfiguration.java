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
 * A credential object that can be passed into the Amazon connection classes to
 * gain access via Amazon EC2.
 * 
 */
public class AmazonConfiguration extends CloudAccountConfiguration {

	/**
	 * Returns a copy of this object which has the same properties but a newly
	 * generated internal identifier. This is intended for "cloning" this object
	 * for purposes of UI modifications - a copy of the data fields but not a
	 * copy of change listeners.
	 * 
	 * @return The cloned object.
	 */
	@Override
	public CloudAccountConfiguration clone() {
		// importProperties copies the data fields only; change listeners are not copied.
		final AmazonConfiguration result = new AmazonConfiguration();
		result.importProperties(this);
		// The copy gets its own internal id, so that it is a new account.
		result.regenerateInternalId(); 
		return result;
	}

	/**
	 * Get the display name for the combo.
	 * 
	 * @see com.dalvinia.util.ui.ItemWithDisplayName#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		// Example form: name [region / key]. The key part reads "null" when no security key is
		// set.
		return this.getName() + " [" + this.getRegion().getName() + " / " + this.getSecurityKey() + "]";
	}
	
	/**
	 * Update to the first available region.
	 * 
	 * @param others
	 *            Any items which are read-only versions of the items the input
	 *            should not conflict with. Non-null.
	 */
	@Override
	public void differentiate(List<CloudAccountConfiguration> others) {
		// Starts from every region and removes those used by other Amazon accounts; this account
		// is skipped so its own region stays free.
		final Set<AmazonRegion> available_regions = EnumSet.allOf(AmazonRegion.class);
		for (CloudAccountConfiguration other : others) {
			if (other instanceof AmazonConfiguration && other != this) {
				available_regions.remove(((AmazonConfiguration) other).getRegion());
			}
		}
		// The region changes only when it clashes and a free one exists, so with all regions taken
		// the current one is kept.
		if (available_regions.size() > 0 && !available_regions.contains(this.getRegion())) {
			// The first free region follows the enum order.
			this.setRegion(CollectionUtils.first(available_regions));
		}
	}
	
	/**
	 * The ID for Amazon account types.
	 */
	public static final String ID = "Az-";
	
	/**
	 * The name of the load engine security group.
	 */
	public static final String WP_SECURITY_GROUP_NAME = "WPLoadEngine";
	
	/**
	 * The AWS owner number of the load engine images.
	 */
	public static final String WP_OWNER = "000000000000";
	
	public AmazonConfiguration(File file) throws IOException {
		this.load(file);
	}

	public AmazonConfiguration() {
		super();
		this.setName(TextFactory.getText("CloudAccounts.amazon.default_account_name"));
	}

	public AmazonConfiguration(String account_id, String secret_key, AmazonRegion region) {
		super();
		this.setAccessKeyId(account_id);
		this.setSecretKey(secret_key);
		this.setRegion(region);
	}
	
	@Override
	public String getAccountTypeIdentifier() {
		return ID;
	}

	/**
	 * The ID (<code>AWSAccessKeyId</code>) that identifies your Amazon account.
	 * 
	 * @see <a
	 *      href="http://aws.amazon.com/security-credentials">http://aws.amazon.com/security-credentials</a>
	 */
	public void setAccessKeyId(String id) {
		this.setString("id", id);
	}

	public String getAccessKeyId() {
		return this.getString("id", "");
	}

	/**
	 * Your Amazon secret key, used to sign requests. This is just like a
	 * password, so keep it safe and don't share it with anyone!
	 */
	public void setSecretKey(String id) {
		this.setString("secret", id);
	}

	public String getSecretKey() {
		return this.getString("secret", "");
	}

	public void setRegion(AmazonRegion region) {
		// A null region throws a NullPointerException here.
		this.setString("region", region.getId());
	}

	public AmazonRegion getRegion() {
		try {
			// Missing or unreadable stored regions fall back to the US region instead of failing.
			return AmazonRegion.getRegion(this.getString("region", "us"));
		} catch (Exception e) {
			return AmazonRegion.AZ_REGION_US;
		}
	}
	
	@Override
	public CloudDatacenter getDatacenter() {
		return getRegion();
	}
	
	public void setSecurityKey(String key_name) {
		this.setString("security_key", key_name);
	}
	
	public String getSecurityKey() {
		// Null when unset, which leaves the launch request without a key name.
		return this.getString("security_key", null);
	}
	
	/**
	 * Get an EC2-specific launcher that can launch a series of virtual machines for this account.
	 */
	@Override
	public CloudEngineLauncher createCloudEngineLauncher(
			ICloudMachineLaunchRecipeProvider provider,
			int                               num_engines,
			final CloudEngineConnectionMonitor connection_monitor)
	{
		return new AmazonCloudEngineLauncher(this, provider, num_engines, connection_monitor);
	}
	
	@Override
	public CloudAccountConnection<AmazonCloudEngineConfiguration> createConnection() {
		return new AmazonConnection(this);
	}
	
	@Override
	public int hashCode() {
		// The region is part of the hash, so changing the region changes the hash of a stored
		// account.
		return this.getClass().hashCode() ^ this.getInternalId().hashCode() ^ this.getRegion().getId().hashCode();
	}
	
}
