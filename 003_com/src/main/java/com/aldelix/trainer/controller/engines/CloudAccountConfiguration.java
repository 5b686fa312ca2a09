/*
 * Base for cloud account settings kept in a property map, with name, account id and a lazily
 * created internal id stored under fixed keys. The internal id alone decides equality, and hashing
 * combines it with the class. Each configuration is saved to its own temp-named properties file in
 * a cloud-accounts folder under the preferences location. Static helpers read, save and delete the
 * whole set of these files.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class CloudAccountConfiguration extends PropertyMap {

  public abstract CloudAccountConfiguration clone();

  /**
   * Implemented in subclasses to ensure that none of the given configurations has the same name or id as the one
   * being differentiated.
   *
   * @param configurations configurations to differentiate against
   */
  public abstract void differentiate(List<CloudAccountConfiguration> configurations);

  public String getName() {
    return getString("name");
  }

  public String getDisplayName() {
    return getName();
  }

  public void setName(String name) {
    setString("name", name);
  }

  public String getAccountId() {
    return getString("id");
  }

  public void setAccountId(String id) {
    setString("id", id);
  }

  /**
   * Used to internally differentiate one connection from another. A random UUID is generated the first time the
   * id is requested.
   *
   * @return string id
   */
  public String getInternalId() {
    // A missing id is generated and stored, then read back by the recursive call, so later calls
    // return the same value.
    String id = getString("internal_id");
    if (id == null) {
      regenerateInternalId();
      return getInternalId();
    } else {
      return id;
    }
  }

  protected void regenerateInternalId() {
    setInternalId(UUID.randomUUID().toString());
  }

  protected void setInternalId(String id) {
    setString("internal_id", id);
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof CloudAccountConfiguration) {
      CloudAccountConfiguration that = (CloudAccountConfiguration) object;
      // Only internal ids are compared; the name, account id and every other property are ignored.
      return this.getInternalId().equals(that.getInternalId());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return this.getClass().hashCode() ^ this.getInternalId().hashCode();
  }

  @Override
  public void save() throws IOException {
    if (getSourceFile() == null) {
      // Without a source file, a new empty file is created in the storage folder, with a unique
      // name built from the account type prefix and a .properties suffix, and kept as the source.
      setSourceFile(File.createTempFile(getAccountTypeIdentifier(), ".properties", getStorageFolder()));
    }
    super.save();
  }

  @Override
  public File getSourceFile() throws IOException {
    File my_file = super.getSourceFile();
    if (my_file == null) {
      my_file = File.createTempFile(getAccountTypeIdentifier(), ".properties", getStorageFolder());
      this.setSourceFile(my_file);
    }
    return my_file;
  }

  public static File getStorageFolder() {
    // The folder is resolved once and cached in the public static field, which other code can also
    // assign directly.
    if (STORAGE_SUBFOLDER == null) {
      STORAGE_SUBFOLDER = new File(SystemProperties.getPreferencesFileLocation(), STORAGE_FOLDER_NAME);
    }
    return STORAGE_SUBFOLDER;
  }

  public abstract String getAccountTypeIdentifier();

  public static ArrayList<CloudAccountConfiguration> readConfigurations() {
    ArrayList<CloudAccountConfiguration> return_list = new ArrayList<CloudAccountConfiguration>();
    File cloud_folder = getStorageFolder();
    if (cloud_folder == null) {
      return return_list;
    }
    File[] files = cloud_folder.listFiles();
    if (files == null) {
      // non-existent or closed folder
      return return_list;
    }
    for (File file : files) {
      // Only files whose names start with Az- are loaded, each as an Amazon configuration; a file
      // that fails to load is logged and skipped.
      if (file.getName().startsWith("Az-")) {
        try {
          return_list.add(new AmazonConfiguration(file));
        } catch (IOException e) {
          // Invalid file problem, log it and move on
          Debug.log.out("CloudAccountConfiguration.readConfigurations()", e);
        }
      }
    }
    return return_list;
  }

  public static boolean saveConfigurations(ArrayList<CloudAccountConfiguration> configurations) throws IOException {
    File cloud_folder = getStorageFolder();
    // A missing folder is created with mkdir, which makes only the last level; if that fails,
    // false is returned before any file is written.
    if (!cloud_folder.exists() && !cloud_folder.mkdir()) {
      return false;
    }
    // now serialize the configurations
    for (CloudAccountConfiguration config : configurations) {
      config.save();
    }
    return true;
  }

  public static boolean deleteConfigurations(ArrayList<CloudAccountConfiguration> configurations) throws IOException {
    if (!getStorageFolder().exists()) {
      // nothing to delete
      return true;
    }
    boolean all_files_deleted = true;

    for (CloudAccountConfiguration config : configurations) {
      // The account's image descriptors are deleted before its own file; a failed file deletion is
      // logged and the loop goes on with the remaining configurations.
      CloudMachineImageDescriptor.deleteDescriptors(CloudMachineImageDescriptor.getImageDescriptors(config));
      if (!config.deleteFile()) {
        all_files_deleted = false;
        Debug.log.out("CloudAccountConfiguration.deleteConfigurations() - unable " +
                "to delete file " + config.getSourceFile().getName());
      }
    }
    return all_files_deleted;
  }

  public static File STORAGE_SUBFOLDER;
  /** Name for the folder where cloud-related serialized data will be stored on the file system. */
  public static final String STORAGE_FOLDER_NAME = "cloud-accounts";
}
