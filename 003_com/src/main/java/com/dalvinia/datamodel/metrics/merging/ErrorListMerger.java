/*
 * Concatenates the error lists held in one metric slot of each sample, in sample order. A first
 * pass counts lists and items so that the empty and single-list cases avoid copying.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.ArrayList;
import java.util.List;

public class ErrorListMerger implements MetricMerger
{
    @SuppressWarnings("unchecked")
    @Override
    public void mergeMetric(int index, Sample[] samples, Sample target, MetricSetDefinition def)
    {
        int numItems = 0;
        int numLists = 0;
        List<Error> singleList = null;
        for(Sample sample : samples)
        {
            List<Error> list = (List<Error>)sample.getMetric(index);
            if (list != null)
            {
                numItems += list.size();
                ++numLists;
                singleList = list;
            }
        }
        
        // When there are no items at all, including when every list is empty, the target slot is
        // left untouched.
        if (numItems == 0)
            return;
        
        if (numLists == 1)
        {
            // The one non-empty list is stored as the same list object, shared with its source
            // sample.
            target.setMetric(index, singleList);
            return;
        }
        
        // Presized to the item total counted in the first pass.
        List<Error> errorList = new ArrayList<Error>(numItems);
        for(Sample sample : samples)
        {
            List<Error> list = (List<Error>)sample.getMetric(index);
            if (list != null)
            {
                for(Error err : list)
                    errorList.add(err);
            }
        }
        
        target.setMetric(index, errorList);
    }
}
