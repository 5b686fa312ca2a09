/*
 * Orders datacenters by cloud provider name, then by region name, using the default-locale
 * Collator instead of raw character comparison.
 */
package com.aldelix.trainer.controller.engines;

import java.text.Collator;
import java.util.Comparator;

public class DatacenterComparator implements Comparator<CloudDatacenter>
{
    @Override
    public int compare(final CloudDatacenter o1, final CloudDatacenter o2)
    {
        // The same reference compares equal without reading either name.
        if (o1 == o2)
            return 0;
        int diff = _name_collator.compare(o1.getCloudProvider(), o2.getCloudProvider());
        if (diff == 0)
            diff = _name_collator.compare(o1.getRegionName(), o2.getRegionName());
        return diff;
    }

    private final Collator _name_collator = Collator.getInstance();
}
