/*
 * Identifies a datacenter by its cloud provider and region name.
 */
package com.aldelix.trainer.controller.engines;

import java.io.Serializable;

public interface CloudDatacenter extends Serializable
{
    String getCloudProvider();
    String getRegionName();
}
