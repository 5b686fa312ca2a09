/*
 * Concatenates the error lists held in one metric column of the source samples and stores the
 * result in the target sample. A first pass counts the non-null lists and their total size. When
 * that total is zero the target is left untouched. When exactly one non-null list exists, that
 * same list object is passed on. Otherwise a new list is filled in sample order.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a method to combine the error lists from a range of samples.
 *
 */
public class ErrorListMerger implements MetricMerger
{
    @Override
    public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
    {
        int total_errors = 0, num_lists = 0;
        List<Error> one_list = null;
        for (ISample sample:source_samples)
        {
            List<Error> errors = (List<Error>)sample.getMetric(metric_index);
            if (errors != null)
            {
                total_errors += errors.size();
                ++num_lists;
                one_list = errors;
            }
        }

        // An empty list still counts toward num_lists, so lists [] and [e] give num_lists 2 and
        // total 1, which builds a new one-element list.
        if (total_errors == 0)
        {
            return;
        }
        else if (num_lists == 1)
        {
            // if there's only one list, save the memory by reusing it
            target_sample.setMetric(metric_index, one_list);
        }
        else
        {
            // Sizing to total_errors avoids regrowth; sizes 2, null and 3 give a capacity of 5.
            List<Error> new_list = new ArrayList<Error>(total_errors);
            for (ISample sample:source_samples)
            {
                List<Error> errors = (List<Error>)sample.getMetric(metric_index);
                if (errors != null)
                {
                    for (Error error:errors)
                    {
                        new_list.add(error);
                    }
                }
            }
            target_sample.setMetric(metric_index, new_list);
        }
    }
}
