package com.dalvinia.datamodel.metrics.merging;

import static org.junit.Assert.assertEquals;

import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;

import org.junit.Test;

/**
 * The mergers of a load test result merge each engine's sets into the test's own sets.
 */
public class MetricSetMergerTest
{
    @Test
    public void mergersOfATestWithoutEnginesMergeNothing()
    {
        LoadtestResultDefinition def = new LoadtestResultDefinition();
        MetricSetMap sets = new MetricSetMap();
        sets.prepareSets(def.getTestSummaryDefinition());

        for (MetricSetMerger merger : MetricSetMerger.createMergers(def, sets))
            assertEquals(0, merger.mergeSamples());
    }
}
