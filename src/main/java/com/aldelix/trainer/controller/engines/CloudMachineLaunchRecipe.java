package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.iNamed;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for descriptions of custom cloud machine properties.
 *
 */
public abstract class CloudMachineLaunchRecipe extends PropertyMap implements iNamed
{
    /**
     * Identifies the serialized form; a change makes previously serialized recipes unreadable
     * through Java serialization.
     */
    private static final long serialVersionUID = -8288076567472272521L;

    public CloudMachineLaunchRecipe() {}

    /**
     * The account id stored here is what getCustomAMICloudLaunchRecipes compares against the
     * account's internal id when it lists recipes.
     */
    public CloudMachineLaunchRecipe(String account_id)
    {
        setString("account_id", account_id);
    }

    @Override
    public String getName()
    {
        return getString("name");
    }

    @Override
    public void setName(String name)
    {
        setString("name", name);
    }

    public String getId()
    {
        return getString("id");
    }

    public void setId(String id)
    {
        setString("id", id);
    }

    public String getSecurityGroupId()
    {
        return getString("security-group-id");
    }

    /**
     * Creates a clone of this instance with a new firewall/security group id
     *
     * @param group
     *        the security group id for the clone
     * @return the clone with the new security group id
     */
    public CloudMachineLaunchRecipe withSecurityGroupId(String group)
    {
        // The change goes to the clone, never to this instance, so the original recipe keeps its
        // own security group.
        CloudMachineLaunchRecipe clone = (CloudMachineLaunchRecipe) clone();

        clone.setString("security-group-id", group);

        return clone;
    }

    /**
     * Returns the configuration ID of the cloud account instance.
     *
     * @return the account id stored in this recipe
     */
    public String getAccountId()
    {
        return getString("account_id");
    }

    public File getUserData()
    {
        // User data is kept as a path string; a recipe without one returns null rather than a
        // File.
        String path_to_user_data = getString("user_data");

        if (path_to_user_data == null)
        {
            return null;
        }

        return new File(path_to_user_data);
    }


    public void setUserData(File file)
    {
        // The absolute path is stored so the value does not depend on the working directory when
        // the recipe is loaded again. A null file removes the setting.
        setString("user_data", file == null ? null : file.getAbsolutePath());
    }

    public Version getSoftwareVersion()
    {
        // A recipe with no stored version follows the version of the running software instead of a
        // fixed one.
        String version = getString("LTversion");
        if (version == null)
            return SystemProperties.getInstance().getSoftwareVersion();

        return new Version(version);
    }

    public void setSoftwareVersion(Version version)
    {
        // The version must not be null, since its string form is stored directly.
        setString("LTversion", version.toString());
    }

    public String getInstanceType()
    {
        return getString("InstanceType");
    }

    public void setInstanceType(String type)
    {
        setString("InstanceType", type);
    }

    public TestcaseType getTestcaseType()
    {
        String typename = getString("PlaybackType");

        if (typename != null)
        {
            // An id that TestcaseType does not recognize is logged and treated like a missing one,
            // so the method returns null.
            try
            {
                return TestcaseType.getTypeById(typename);
            }
            catch (IllegalArgumentException iae)
            {
                Debug.log.out("CloudMachineImageDescriptor.getOptimizedPlaybackType() - unrecognized type: " + typename, iae);
            }
        }

        return null;
    }

    public void setTestcaseType(TestcaseType type)
    {
        String name = null;
        if (type != null)
        {
            name = type.getId();
        }
        // A null type is stored as null, so getTestcaseType returns null for it afterwards.
        setString("PlaybackType", name);
    }

    public boolean getPublic()
    {
        // A recipe with no "PublicImage" entry counts as public.
        return getBoolean("PublicImage", true);
    }

    public void setPublic(boolean public_image)
    {
        setBoolean("PublicImage", public_image);
    }

    @Override
    public String toString()
    {
        return getName() + " (" + getId() + ")";
    }

    @Override
    public void save() throws IOException
    {
        // The first save creates a uniquely named file in the storage folder with the image type
        // identifier as its prefix. Later saves reuse that file. File.createTempFile needs a
        // prefix of at least three characters.
        if (getSourceFile() == null)
        {
            setSourceFile(File.createTempFile(getImageTypeIdentifier(), ".properties", CloudAccountConfiguration.getStorageFolder()));
        }

        super.save();
    }
    /**
     * Used as the file name prefix when a recipe is first saved.
     */
    public abstract String getImageTypeIdentifier();

    /**
     * Returns a list of all of the custom cloud launch recipe property files
     * defined for the specified account instance.
     *
     * @param   account
     *          The cloud account for which to retrieve cloud launch recipes.
     *
     * @return
     *          A list of the launch recipes associated with that account.
     */
    public static ArrayList<? extends CloudMachineLaunchRecipe> getCustomCloudLaunchRecipes(CloudAccountConfiguration account)
    {
        // Only Amazon accounts have custom recipes. Any other account gets a new empty list.
        if (account instanceof AmazonConfiguration)
        {
            return getCustomAMICloudLaunchRecipes((AmazonConfiguration) account);
        }
        else
        {
            return new ArrayList<CloudMachineLaunchRecipe>();
        }
    }

    /**
     * Returns a list of all of the custom AMI machine cloud launch recipes
     * defined for the specified account instance.
     *
     * @param   account
     *          The cloud account for which to retrieve cloud launch recipes.
     *
     * @return
     *          A list of the AMI launch recipes associated with that account.
     */
    public static ArrayList<AmazonAMICloudMachineLaunchRecipe> getCustomAMICloudLaunchRecipes(AmazonConfiguration account)
    {
        ArrayList<AmazonAMICloudMachineLaunchRecipe> descriptors = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();

        // listFiles returns null when the folder is missing or cannot be read; that is treated as
        // having no recipes.
        File[] cloud_files = CloudAccountConfiguration.getStorageFolder().listFiles();

        if (cloud_files == null)
        {
            return descriptors;
        }

        for (File file : cloud_files)
        {
            AmazonAMICloudMachineLaunchRecipe descriptor = null;
            // Recipe files are recognized only by the "AzAmi-" name prefix; other files in the
            // shared storage folder are skipped. A file that fails to load is logged.
            if (file.getName().startsWith("AzAmi-"))
            {
                descriptor = new AmazonAMICloudMachineLaunchRecipe();
                try
                {
                    descriptor.load(file);
                }
                catch (IOException e)
                {
                    Debug.log.out("CloudAccountConfiguration.readConfigurations()", e);
                }
            }

            // Recipes for every account share one folder, so they are filtered by account id here.
            if (descriptor != null && descriptor.getAccountId() != null && descriptor.getAccountId().equals(account.getInternalId()))
            {
                descriptors.add(descriptor);
            }
        }

        return descriptors;
    }

    /**
     * Saves launch recipe descriptor information for a cloud account. For
     * descriptors without a source file, a new file is created in the
     * storage folder.
     *
     * @param   descriptor_list
     *          List of descriptors to store, with or without properly named
     *          files.
     *
     * @return  <code>false</code> if the storage folder could not be created
     *          or any descriptor failed to save
     */
    public static boolean saveCustomCloudLaunchRecipes(List<? extends CloudMachineLaunchRecipe> descriptor_list)
    {
        File folder = CloudAccountConfiguration.getStorageFolder();
                
        // mkdir creates only the last folder level, so the parent folder must already exist.
        if (!folder.exists() && !folder.mkdir())
        {
            return false;
        }

        boolean success = true;

        for (CloudMachineLaunchRecipe descriptor : descriptor_list)
        {
            // A failed save is logged and makes the result false, but the remaining descriptors
            // are still saved.
            try
            {
                descriptor.save();
            }
            catch (IOException e)
            {
                Debug.log.out("CloudAccountConfiguration.saveConfigurations()", e);
                success = false;
            }
        }

        return success;
    }

    /**
     * Deletes the files corresponding to the given launch recipes.
     *
     * @param descriptor_list
     *        Launch recipes to delete.
     *
     * @return <code>false</code> if any file could not be deleted
     *
     * @throws IOException
     *         File deletion error.
     */
    public static boolean deleteCustomCloudLaunchRecipes(List<? extends CloudMachineLaunchRecipe> descriptor_list) throws IOException
    {
        File folder = CloudAccountConfiguration.getStorageFolder();

        // Without a storage folder there are no recipe files, which counts as success.
        if (!folder.exists())
        {
            return true;
        }

        boolean success = true;

        for (CloudMachineLaunchRecipe descriptor : descriptor_list)
        {
            // A failed delete is logged and makes the result false; the loop still tries the rest.
            if (!descriptor.deleteFile())
            {
                Debug.log.out("CloudAccountConfiguration.deleteConfigurations() - unable to delete file " + descriptor.getSourceFile().getName());
                success = false;
            }
        }

        return success;
    }

}
