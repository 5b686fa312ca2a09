/*
 * Cloud account settings that hold credentials, an optional role and external id, selected
 * instance ids and a region list. All of these are stored as string properties of the base
 * configuration. The account only monitors: it has no datacenter or connection, and it refuses to
 * launch engines. Lists are stored as comma-joined strings and split again when read.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MonitoringAccountConfiguration extends CloudAccountConfiguration
{

  public static final String ID = "Mon-";

  public MonitoringAccountConfiguration()
  {
    setName("Monitoring Account");
  }

  public MonitoringAccountConfiguration(File file) throws IOException
  {
    load(file);
  }

  public MonitoringAccountConfiguration(String name, String accessKeyId,
      String secretAccessKey, List<String> regions)
  {
    setName(name);
    setAccessKeyId(accessKeyId);
    setSecretAccessKey(secretAccessKey);
    setRegions(regions);
  }

  @Override
  public CloudAccountConfiguration clone()
  {
    // The copy gets every property but a new internal id, so it is kept apart from the source.
    MonitoringAccountConfiguration result = new MonitoringAccountConfiguration();
    result.importProperties(this);
    result.regenerateInternalId();
    return result;
  }

  /**
   * Left empty, so these accounts are never changed to tell them apart from other configurations.
   */
  @Override
  public void differentiate(List<CloudAccountConfiguration> configurations)
  {
  }

  @Override
  public CloudDatacenter getDatacenter()
  {
    return null;
  }

  @Override
  public String getAccountTypeIdentifier()
  {
    return ID;
  }

  @Override
  public CloudAccountConnection<?> createConnection()
  {
    return null;
  }

  @Override
  public CloudEngineLauncher createCloudEngineLauncher(
      ICloudMachineLaunchRecipeProvider recipeProvider, int numberToAllocate,
      CloudEngineConnectionMonitor monitor)
  {
    throw new UnsupportedOperationException(
        "Monitoring accounts cannot launch cloud engines");
  }

  @Override
  public String getDisplayName()
  {
    List<String> regions = getRegions();
    // Region count with a plural: one region gives "region", while zero or two give "regions".
    return getName() + " [Monitoring - " + regions.size() + " region"
        + (regions.size() != 1 ? "s" : "") + "]";
  }

  public void setAccessKeyId(String accessKeyId)
  {
    setString("access_key_id", accessKeyId);
  }

  public String getAccessKeyId()
  {
    return getString("access_key_id", "");
  }

  public void setSecretAccessKey(String secretAccessKey)
  {
    setString("secret_access_key", secretAccessKey);
  }

  public String getSecretAccessKey()
  {
    return getString("secret_access_key", "");
  }

  public void setRoleArn(String roleArn)
  {
    setString("role_arn", roleArn);
  }

  public String getRoleArn()
  {
    return getString("role_arn", "");
  }

  public void setExternalId(String externalId)
  {
    setString("external_id", externalId);
  }

  public String getExternalId()
  {
    return getString("external_id", "");
  }

  public void setSelectedInstanceIds(List<String> instanceIds)
  {
    // Joined with commas, so an id that itself contains a comma would come back split into two
    // entries.
    setString("selected_instance_ids", String.join(",", instanceIds));
  }

  public List<String> getSelectedInstanceIds()
  {
    // An empty or unset value gives an immutable empty list; otherwise the result is a fixed-size
    // list backed by the split array.
    String idsStr = getString("selected_instance_ids", "");
    if (idsStr.isEmpty())
    {
      return Collections.emptyList();
    }
    return Arrays.asList(idsStr.split(","));
  }

  public void setRegions(List<String> regions)
  {
    setString("regions", String.join(",", regions));
  }

  public List<String> getRegions()
  {
    String regionsStr = getString("regions", "");
    if (regionsStr.isEmpty())
    {
      return Collections.emptyList();
    }
    return Arrays.asList(regionsStr.split(","));
  }

  public List<AmazonRegion> getAmazonRegions()
  {
    List<AmazonRegion> result = new ArrayList<>();
    List<String> regionIds = getRegions();

    // Keeps the stored order, keeps duplicates and skips any id that has no matching enum
    // constant.
    for (String regionId : regionIds)
    {
      // Reverse lookup the enum by its string AWS ID
      for (AmazonRegion r : AmazonRegion.values())
      {
        if (r.getAWSRegionIdentifier().equals(regionId))
        {
          result.add(r);
          break;
        }
      }
    }
    return result;
  }

}
