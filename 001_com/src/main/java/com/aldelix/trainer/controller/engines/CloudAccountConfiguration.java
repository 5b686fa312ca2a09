package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.controller.engines.mock_provider.MockCloudAccountConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Abstract base class for storing information about a configured cloud account.
 */
public abstract class CloudAccountConfiguration extends PropertyMap
{
    @Override
    public abstract CloudAccountConfiguration clone();

    public abstract void differentiate(List<CloudAccountConfiguration> configurations);

    public abstract CloudAccountConnection<?> createConnection();
    
    public abstract CloudDatacenter getDatacenter();

    /**
     * Allows reading and changing name of the cloud account configuration.
     */
    public String getName()
    {
        return getString("name");
    }
    
    public String getDisplayName()
    {
        return getName();
    }

    public void setName(String name)
    {
        setString("name", name);
    }

    /**
     * Retrieves the unique ID that associates this configuration with its cloud resources.
     */
    public String getAccountId()
    {
        return getString("id");
    }
    
    public void setAccountId(String id)
    {
        setString("id", id);
    }
    
    /**
     * Unique ID internally used by this software to identify a cloud account configuration.
     * Generated as a random UUID when not yet present.
     */
    public String getInternalId()
    {
        // A missing ID is generated and stored on first read, so later calls return the same value
        // until the properties are reloaded or regenerated.
        final String unid = getString("internal_id");
        if (unid == null)
        {
            regenerateInternalId();
            return getInternalId();
        }
        
        return unid;
    }
    
    protected void regenerateInternalId()
    {
        setInternalId(UUID.randomUUID().toString());
    }
    
    protected void setInternalId(String id)
    {
        setString("internal_id", id);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof CloudAccountConfiguration)
        {
            CloudAccountConfiguration other = (CloudAccountConfiguration) obj;
            if (getInternalId().equals(other.getInternalId()))  return true;
        }
        
        return false;
    }

    @Override
    public int hashCode()
    {
        // Combines the runtime class with the internal ID; the name and account ID do not affect
        // equality.
        return getClass().hashCode() ^ getInternalId().hashCode();
    }

    @Override
    public void save() throws IOException
    {
        if (getSourceFile() == null)
        {
            // createTempFile needs a prefix of at least three characters and gives a unique name
            // such as prefix + random digits + ".properties" in the storage folder.
            setSourceFile(File.createTempFile(
                getAccountTypeIdentifier(),
                ".properties",
                getStorageFolder()
            ));
        }

        super.save();
    }
    
    @Override
    public File getSourceFile() throws IOException
    {
        // Creates an empty file on disk even when the caller only reads the path.
        File source = super.getSourceFile();

        if (source == null)
        {
            source = File.createTempFile(
                getAccountTypeIdentifier(),
                ".properties",
                getStorageFolder()
            );
            setSourceFile(source);
        }
        
        return source;
    }

    // CLOUD ACCOUNT MANAGEMENT
    
    public static final String STORAGE_FOLDER_NAME = "cloud-accounts";
    public static File STORAGE_SUBFOLDER;
    
    /**
     * Resolved lazily from the preferences location; after overrideStorageFolder(null), the next
     * call falls back to that default.
     */
    public static File getStorageFolder()
    {
        if (STORAGE_SUBFOLDER == null)
            STORAGE_SUBFOLDER = new File(SystemProperties.getPreferencesFileLocation(), STORAGE_FOLDER_NAME);
        return STORAGE_SUBFOLDER;
    }
    
    public static void overrideStorageFolder(File storagefolder)
    {
    	STORAGE_SUBFOLDER = storagefolder;
    }

    public abstract String getAccountTypeIdentifier();

    /**
     * Creates right kind of {@link CloudEngineLauncher}
     * for the cloud provider associated with this account configuration.
     */
    public abstract CloudEngineLauncher createCloudEngineLauncher(
        ICloudMachineLaunchRecipeProvider recipeProvider,
        int engineCount,
        CloudEngineConnectionMonitor connectionMonitor
    );

    /**
     * Loads cloud account configurations from user preferences (if any).
     * @return List of account configurations for current user (never null).
     */
    public static ArrayList<CloudAccountConfiguration> readConfigurations()
    {
        ArrayList<CloudAccountConfiguration> accounts =
            new ArrayList<CloudAccountConfiguration>();

        File account_folder = getStorageFolder();
        if (account_folder == null)  return accounts;
        
        File[] account_files = account_folder.listFiles();
        if (account_files == null)  return accounts;

        for (File account_file : account_files)
        {
            try
            {
                // The file name prefix picks the subclass; files with any other prefix are
                // silently ignored. getAccountTypeIdentifier must return a matching prefix, or
                // saved accounts are not loaded again.
                if (account_file.getName().startsWith("Az-"))
                    accounts.add(new AmazonConfiguration(account_file));
                else if (account_file.getName().startsWith("Mock-"))
                    accounts.add(new MockCloudAccountConfiguration(account_file));
            } catch (IOException e) {
                // An unreadable file is logged and skipped so the other accounts still load.
                Debug.log.out("CloudAccountConfiguration.readConfigurations()", e);
            }
        }

        return accounts;
    }

    /**
     * Saves cloud account configurations to user preferences for future application runs.
     * @return True if configurations have been successfully saved.
     *  False otherwise.
     */
    public static boolean saveConfigurations(List<CloudAccountConfiguration> account_list) throws IOException
    {
        final File folder = getStorageFolder();
        // mkdir creates only the last folder level, so this returns false when the parent folder
        // is missing.
        if (!folder.exists() && !folder.mkdir())  return false;

        // Stops at the first account whose save throws; earlier accounts stay saved.
        for (CloudAccountConfiguration account : account_list)
            account.save();

        return true;
    }

    /**
     * Deletes cloud account configurations and their custom launch recipes from user preferences.
     */
    public static boolean deleteConfigurations(ArrayList<CloudAccountConfiguration> account_list) throws IOException
    {
        final File folder = getStorageFolder();
        // With no folder there is nothing to delete, so custom launch recipes are not deleted
        // either.
        if (!folder.exists())  return true;

        boolean success = true;
        
        for (CloudAccountConfiguration account : account_list)
        {
            // Recipes are looked up by account before its file is deleted.
            CloudMachineLaunchRecipe.deleteCustomCloudLaunchRecipes(
                CloudMachineLaunchRecipe.getCustomCloudLaunchRecipes(account)
            );
            // A failed delete is logged and the loop goes on, so one bad file does not keep the
            // rest.
            if (!account.deleteFile())
            {
                Debug.log.out("CloudAccountConfiguration.deleteConfigurations() - unable to delete file "
                    + account.getSourceFile().getName());
                success = false;
            }
        }
        
        return success;
    }
    
    /**
     * Creates Amazon cloud account configurations, one per region, with the given key and secret key.
     * @return List of Amazon account configurations.
     * @see #readConfigurations()
     */
    public static ArrayList<CloudAccountConfiguration> createConfigurations(final String accessKey, final String secretKey)
    {
        ArrayList<CloudAccountConfiguration> result = new ArrayList<CloudAccountConfiguration>();
        final String stable_service_key = "lane-test-key-for-engines-spawned-by-headless-controllers";

        // One configuration per AmazonRegion value, all sharing the same key pair.
        for (AmazonRegion region : AmazonRegion.values())
        {
            AmazonConfiguration ac = new AmazonConfiguration(accessKey, secretKey, region);
            // Only the US region configuration receives the fixed security key.
            if (region.equals(AmazonRegion.AZ_REGION_US)) ac.setSecurityKey(stable_service_key);
            result.add(ac);
        }
        
        return result;
    }
}
