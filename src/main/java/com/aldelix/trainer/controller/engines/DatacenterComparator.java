package com.aldelix.trainer.controller.engines;

import java.text.Collator;
import java.util.Comparator;

/**
 * A comparator for comparing cloud datacenters by provider and region name
 *
 */
public class DatacenterComparator implements Comparator<CloudDatacenter>
{
    @Override
    public int compare(CloudDatacenter o1, CloudDatacenter o2)
    {
        if (o1 == o2)
        {
            return 0;
        }
        
        // Null datacenters sort before all others.
        if (o1 == null)
        {
            return -1;
        }
        
        if (o2 == null)
        {
            return 1;
        }
        
        //sort by cloud provider, then by region name
        int diff = _name_collator.compare(o1.getCloudProvider(), o2.getCloudProvider());
        
        if (diff == 0)
        {
            diff = _name_collator.compare(o1.getRegionName(), o2.getRegionName());
        }
        
        return diff;
    }
    
    private final Collator _name_collator = Collator.getInstance();
}
