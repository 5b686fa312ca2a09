package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.controller.engines.mock_provider.MockCloudAccountConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class contains the authentication and permission information required to launch
 * engines in a particular cloud.
 */
public abstract class CloudAccountConfiguration extends PropertyMap {

    /**
     * Joined to the preferences folder to build the default storage folder.
     */
    public static final String STORAGE_FOLDER_NAME = "cloud-accounts";
    /** Folder below preferences folder where cloud accounts are stored. */
    public static File STORAGE_SUBFOLDER = null;
    
    /**
     * Get name of account.
     * 
     * @return Name or <code>null</code> if not yet set.
     */
    public String getName() {
        return getString("name");
    }
    
    /**
     * Get name that should be displayed by user interface.
     * <P>
     * This method is identical to <code>getName()</code>.
     * 
     * @return Name or <code>null</code> if not yet set.
     */
    public String getDisplayName() {
        return getName();
    }
    
    /**
     * Set name of account.
     * 
     * @param name New name, any reference to an old name becomes invalid.
     */
    public void setName( String name) {
        setString("name", name);
    }

    /**
     * Get account ID for authentication.
     * 
     * @return Account ID from the cloud account credentials, <code>null</code> if not yet provided by user.
     */
    public String getAccountId() {
        return getString("id");
    }
    
    /**
     * Set account ID for authentication.
     * 
     * @param id Account ID from the cloud account, <code>null</code> if not yet provided by user.
     */
    public void setAccountId( String id) {
        setString("id", id);
    }
    
    /**
     * Get internal ID of cloud account.
     * 
     * @return Valid ID string.
     */
    public String getInternalId() {
    	String iid = getString( "internal_id");
    	// A missing ID is generated, stored, then read again. The second call finds the stored
    	// value, so the ID stays stable once created.
    	if( iid == null) {
    		regenerateInternalId();
    		return getInternalId();
    	} else {
    		return iid;
    	}
    }

    /**
     * Regenerate an internal account identifier.
     */
    protected void regenerateInternalId() {
    	// A fresh random UUID replaces any previous ID, so anything holding the old ID no longer
    	// matches.
    	setInternalId( UUID.randomUUID().toString());
    }
    
    /**
     * Manually set an internal ID based on a non-UUID value.
     * 
     * @param iid ID to set, overwriting any previous value.
     */
    protected void setInternalId( String iid) {
    	setString( "internal_id", iid);
    }

    @Override
    public boolean equals( Object object) {
    	// Identity rests on the internal ID alone; name and account ID take no part. Calling this
    	// may generate an ID on either side.
    	if( object instanceof CloudAccountConfiguration) {
    		CloudAccountConfiguration other = (CloudAccountConfiguration)object;
    		if( getInternalId().equals( other.getInternalId())) return true;
    	}
    	return false;
    }

    @Override
    public int hashCode() {
    	return getClass().hashCode() ^ getInternalId().hashCode();
    }
    
    /**
     * Save configuration to disk.
     * <P>
     * If call to <code>getSourceFile()</code> returns <code>null</code>,
     * this method will create a new file in <code>getStorageFolder()</code>
     * with an appropriate prefix, otherwise it saves to the file associated
     * with the configuration.
     * 
     * @throws IOException If exception thrown and passed up from the save.
     */
    @Override
    public void save() throws IOException {
        if( getSourceFile() == null) {
            File file_location = File.createTempFile( getAccountTypeIdentifier(), ".properties", getStorageFolder());
            setSourceFile( file_location);
        }
        super.save();
    }

    /**
     * Retrieve configuration file, creating a temp file if one does not already exist.
     * 
     * @return Valid reference.
     * @throws IOException If exception thrown by <code>File.createTempFile()</code>.
     */
    @Override
    public File getSourceFile() throws IOException {
        File source = super.getSourceFile();
        if( source == null) {
            // The file name starts with getAccountTypeIdentifier(), which readConfigurations()
            // matches against "Az-", "Mon-" or "Mock-". A new account type needs its prefix added
            // there. createTempFile also needs a prefix of at least three characters and an
            // existing folder.
            source = File.createTempFile( getAccountTypeIdentifier(), ".properties", getStorageFolder());
            setSourceFile( source);
        }
        return source;
    }

    /**
     * Retrieve folder where all account files should be stored.
     * 
     * @return Valid file object, may not actually exist.
     */
    public static File getStorageFolder() {
        // Resolved lazily and cached in the public static field.
        if( STORAGE_SUBFOLDER == null) {
            STORAGE_SUBFOLDER = new File( SystemProperties.getPreferencesFileLocation(), STORAGE_FOLDER_NAME);
        }
        return STORAGE_SUBFOLDER;
    }
    
    /**
     * Override storage folder for current JVM session.
     * 
     * @param storagefolder Folder to store account configurations in, or <code>null</code> to use the default.
     */
    public static void overrideStorageFolder( File storagefolder) {
        Debug.log.out( "CloudAccountConfiguration.overrideStorageFolder() called with: " + (storagefolder != null ? storagefolder.getAbsolutePath() : "null"));
        // Passing null makes the next getStorageFolder() rebuild the default path.
        STORAGE_SUBFOLDER = storagefolder;
    }
    
    // *****************   Methods overridden by subclasses   ******************* //
    
    /**
     * Retrieve string that is used as a prefix for physical storage of property file.
     * 
     * @return Valid string, preferably short.
     */
    public abstract String getAccountTypeIdentifier();

    /**
     * Retrieve service that configures and launches engine machines in the related cloud.
     * 
     * @param recipe_provider Source of launch recipe data.
     * @param machines How many machines to launch.
     * @param monitor Optional monitor that can detect and report connection progress, may be <code>null</code>.
     * @return Valid instance.
     */
    public abstract CloudEngineLauncher createCloudEngineLauncher( ICloudMachineLaunchRecipeProvider recipe_provider, int machines, CloudEngineConnectionMonitor monitor);
    
    /**
     * Retrieve connection for account that can fetch detailed instance data and terminate instances.
     * 
     * @return Valid connection, or <code>null</code> if connection could not be created.
     */
    public abstract CloudAccountConnection<?> createConnection();

    /**
     * Retrieve data center that this key grants access to.
     * 
     * @return Valid data center.
     */
    public abstract CloudDatacenter getDatacenter();
    
    @Override
    public abstract CloudAccountConfiguration clone();
    
    /**
     * Make certain that all accounts have unique, legible names.
     * 
     * @param accounts List of required properties to check against for uniqueness.
     */
    public abstract void differentiate( List<CloudAccountConfiguration> accounts);

    // *****************   Static convenience methods   ******************* //
    
    /**
     * Read all configured cloud accounts from disk.
     * 
     * @return List of account configurations, may be empty.
     */
    public static ArrayList<CloudAccountConfiguration> readConfigurations() {
        ArrayList<CloudAccountConfiguration> result = new ArrayList<CloudAccountConfiguration>();
        File account_folder = getStorageFolder();
        if( account_folder == null) return result;
        File[] account_files = account_folder.listFiles();
        // listFiles() returns null when the folder does not exist or cannot be read, which yields
        // an empty list.
        if( account_files == null) return result;
        for( File account_file : account_files) {
            try {
                // The subclass is chosen by file-name prefix, and files with any other prefix are
                // ignored.
                if( account_file.getName().startsWith( "Az-")) {
                    if( DebugProperties.getDebugState("Cloud.accounts")) Debug.log.out("CloudAccountConfiguration.readConfigurations() loading Amazon config from: "+account_file.getAbsolutePath());
                    result.add( new AmazonConfiguration( account_file));
                } else if( account_file.getName().startsWith( "Mon-")) {
                    result.add( new MonitoringAccountConfiguration( account_file));
                } else if( account_file.getName().startsWith( "Mock-")) {
                    result.add( new MockCloudAccountConfiguration( account_file));
                }
            } catch( IOException e) {
                // A file that fails to load is logged and skipped, so the remaining accounts still
                // load.
                Debug.log.out( "CloudAccountConfiguration.readConfigurations()", e);
            }
        }
        return result;
    }

    /**
     * Save account configurations to disk.
     * <P>
     * Any entries in the directory that are not matched are left alone.
     * 
     * @param account_list New list of accounts to overwrite disk configurations with.
     * @return <code>true</code> if account list successfully written, <code>false</code> if the configuration storage folder could not be created.
     * @throws IOException If exception encountered during save of any account.
     */
    public static boolean saveConfigurations( List<CloudAccountConfiguration> account_list)
                        throws IOException {
        File folder = getStorageFolder();
        // Verify folder or create it
        if( !folder.exists()) {
            // mkdir() creates only the last folder level. A missing parent therefore returns false
            // before any account is saved.
            if( !folder.mkdir()) {
                return false;
            }
        }
        for( CloudAccountConfiguration account : account_list) {
            // An IOException from one account stops the loop, so accounts later in the list are
            // not saved.
            account.save();
        }
        return true;
    }

    /**
     * Delete configuration files from disk that are provided in list.
     * <P>
     * Configuration files that do not correspond to any passed in account are unaffected, as
     * are destination folder entries that are not configuration files.
     * 
     * @param account_list List of accounts to delete from disk.
     * @return <code>true</code> if all deletes succeeded, or none were required.
     * @throws IOException If the source file of an account cannot be determined.
     */
    public static boolean deleteConfigurations( ArrayList<CloudAccountConfiguration> account_list)
                        throws IOException {
        File folder = getStorageFolder();
        // Nothing can be on disk without the folder, so there is nothing to delete.
        if( !folder.exists()) return true;
        boolean success = true;
        for( CloudAccountConfiguration account : account_list) {
            // The account's custom launch recipes are removed before its file, even when the file
            // delete then fails.
            CloudMachineLaunchRecipe.deleteCustomCloudLaunchRecipes( CloudMachineLaunchRecipe.getCustomCloudLaunchRecipes( account));
            if( !account.deleteFile()) {
                Debug.log.out( "CloudAccountConfiguration.deleteConfigurations() - unable to delete file "+account.getSourceFile().getName());
                // A failed delete is recorded, but the loop goes on with the remaining accounts.
                success = false;
            }
        }
        return success;
    }

    /**
     * Create collection of default accounts, one for each Amazon region.
     * 
     * @param access_key Amazon security key ID.
     * @param secret_key Amazon secret access key.
     * @return List with one entry for each region.
     */
    public static ArrayList<CloudAccountConfiguration> createConfigurations( String access_key, String secret_key) {
        ArrayList<CloudAccountConfiguration> result = new ArrayList<CloudAccountConfiguration>();
        // For each region supported by Amazon
        for( AmazonRegion region : AmazonRegion.values()) {
            // Add new AmazonConfiguration with region-specific default data
            AmazonConfiguration ac = new AmazonConfiguration( access_key, secret_key, region);
            // Assign the default security key in the US region
            if( region.equals( AmazonRegion.AZ_REGION_US)) {
                // Only the AZ_REGION_US entry gets this security key name. Other regions keep what
                // the AmazonConfiguration constructor sets.
                ac.setSecurityKey("lane-test-key-for-engines-spawned-by-headless-controllers");
            }
            // One entry per AmazonRegion value, in enum order, all sharing the same key pair.
            result.add( ac);
        }
        return result;
    }

}
