package com.aldelix.trainer.controller.engines;

import com.aldelix.io.FileUtilities;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmiDescriptor;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor of an image.  Examples of images:
 * Amazon Machine Image.
 */
public abstract class CloudMachineImageDescriptor
    extends PropertyMap
{
    /**
     * Used before load(), which fills all properties from a file.
     */
    public CloudMachineImageDescriptor()
    {
    }

    public CloudMachineImageDescriptor (String account_id)
    {
        setString (ACCOUNT_ID, account_id);
    }

    public String getName()
    {
        return getString (NAME);
    }

    public void setName (String name)
    {
        setString (NAME, name);
    }

    public String getId()
    {
        return getString (ID);
    }

    public void setId (String id)
    {
        setString (ID, id);
    }

    public String getAccountId()
    {
        return getString (ACCOUNT_ID);
    }

    /**
     * 0 when the file has no version entry.
     */
    public int getVersion()
    {
        return getInt (VERSION, 0);
    }

    /**
     * A descriptor without a stored software version reports the version currently running.
     */
    public Version getSoftwareVersion()
    {
        final String version = getString (SVER);

        if (version == null)
        {
            return SystemProperties.getInstance().getSoftwareVersion();
        }
        
        return new Version (version);
    }
    
    public void setSoftwareVersion (Version version)
    {
        setString (SVER, version.toString());
    }
    
    public String getInstanceType()
    {
        return getString (INSTANCE_TYPE);
    }

    public void setInstanceType (String type)
    {
        setString (INSTANCE_TYPE, type);
    }    
    
    @Override
    public String toString()
    {
        return getName() + " (" + getId() + ")";
    }

    /**
     * The first save creates a uniquely named file in the storage folder, prefixed by
     * getImageTypeIdentifier; later saves overwrite that file. File.createTempFile rejects
     * prefixes shorter than three characters.
     */
    @Override
    public void save() throws IOException
    {
        if (getSourceFile() == null)
        {
            setSourceFile (File.createTempFile (getImageTypeIdentifier(), ".properties",
                CloudAccountConfiguration.getStorageFolder()));
        }

        super.save();
    }

    /**
     * For Amazon descriptors to be found again by getImageDescriptors, this must start with
     * AMZ_PREFIX.
     */
    public abstract String getImageTypeIdentifier();

    /**
     * Returns an empty list when the folder cannot be listed. Only files with AMZ_PREFIX are read,
     * and only for Amazon accounts. A descriptor is kept only if its account id equals the
     * account's internal id.
     */
    public static ArrayList<CloudMachineImageDescriptor> getImageDescriptors (CloudAccountConfiguration account_config)
    {
        final ArrayList<CloudMachineImageDescriptor> descriptors = new ArrayList<> ();
        final File storage_folder = CloudAccountConfiguration.getStorageFolder();
        final File[] files = storage_folder.listFiles();

        if (files == null) return descriptors;

        for (File f : files)
        {
            CloudMachineImageDescriptor amzdesc = null;

            if (f.getName().startsWith (AMZ_PREFIX) && account_config instanceof AmazonConfiguration)
            {
                amzdesc = new AmiDescriptor();

                try
                {
                    amzdesc.load (f);
                }
                catch (IOException ex)
                {
                    Debug.log.out ("CloudAccountConfiguration.readConfigurations()", ex);
                    amzdesc = null;
                }
            }

            if (amzdesc != null && amzdesc.getAccountId() != null && amzdesc.getAccountId().equals (account_config.getInternalId()))
            {
                descriptors.add (amzdesc);
            }
        }

        return descriptors;
    }

    /**
     * Obtains the AMI from the specified file (assuming it contains one).
     *
     * @param filename name of the file to get the AMI from.
     * @return descriptor of the image, or null if none was
     * specified by the file.
     */
    public static CloudMachineImageDescriptor getImageDescriptor (String filename)
    {
        final File file = new File (CloudAccountConfiguration.getStorageFolder(), filename);

        if (file.exists() && file.getName().startsWith (AMZ_PREFIX))
        {
            final CloudMachineImageDescriptor image = new AmiDescriptor();

            try
            {
                image.load (file);
            }
            catch (IOException ex)
            {
                Debug.log.out ("CloudAccountConfiguration.readConfigurations()", ex);
                return null;
            }

            return image;
        }

        return null;
    }

    /**
     * Tries to save the inputted descriptors to disk.
     *
     * @param list AMIs to save.
     * @return true if all the descriptors were saved.
     */
    public static boolean saveDescriptors (List<CloudMachineImageDescriptor> list)
    {
        // save each instance is on the list
        boolean all_properties_saved = true;
        final File storage_folder = CloudAccountConfiguration.getStorageFolder();

        // make the storage folder if it isn't present
        if (!storage_folder.exists() && !storage_folder.mkdir())
        {
            return false;
        }

        for (CloudMachineImageDescriptor props : list)
        {
            try
            {
                props.save();
            }
            catch (IOException ex)
            {
                Debug.log.out ("CloudAccountConfiguration.saveConfigurations()", ex);
                all_properties_saved = false;
            }
        }

        return all_properties_saved;
    }

    /**
     * Tries to delete the configurations specified
     * from a file.
     *
     * @param list AMIs to delete.
     * @return true if they were deleted, false if not all
     * were deleted.
     * @throws IOException if there was a problem with the
     * file operation.
     */
    public static boolean deleteDescriptors (List<CloudMachineImageDescriptor> list) throws IOException
    {
        final File storage_folder = CloudAccountConfiguration.getStorageFolder();

        if (!storage_folder.exists()) return true;

        boolean all_properties_saved = true;

        for (CloudMachineImageDescriptor props : list)
        {
            if (!props.deleteFile())
            {
                Debug.log.out ("CloudAccountConfiguration.deleteConfigurations() - unable to delete file " +
                    props.getSourceFile().getName());

                all_properties_saved = false;
            }
        }

        return all_properties_saved;
    }

    /**
     * Deletes the AMI from the specified file.
     *
     * @param filename to delete the AMI from.
     * @return true if the image file was deleted successfully.
     */
    public static boolean deleteDescriptor (String filename)
    {
        final File file = new File (CloudAccountConfiguration.getStorageFolder(), filename);

        if (file.exists())
        {
            return file.delete();
        }

        return true;
    }

    /**
     * Replaces the contents of the specified file with the inputted data.
     * @param filename file to overwrite.
     * @param data data to write.
     *
     * @throws IOException if there's a problem saving the file.
     */
    public static void replaceDescriptor (String filename, byte[] data)
        throws IOException
    {
        FileUtilities.saveFile (new File (CloudAccountConfiguration.getStorageFolder(), filename), data, data.length);
    }

    protected static final String NAME = "name";
    protected static final String ID = "id";
    protected static final String ACCOUNT_ID = "account_id";
    protected static final String INSTANCE_TYPE = "InstanceType";    
    protected static final String VERSION = "version";
    
    // the version of the software the instance was built from;
    // if blank then it's just the prevailing software version
    protected static final String SVER = "LTversion";
    
    /**
     * File-name prefix that marks a stored file as an Amazon image descriptor.
     */
    private static final String AMZ_PREFIX = "AzAmi-";

}
