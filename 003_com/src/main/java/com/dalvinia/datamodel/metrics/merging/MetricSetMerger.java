/*
 * Base for objects that merge the samples of source sets into a target set, plus factories that
 * build the mergers for a load test. createMergers pairs the test summary definition with each
 * engine's summary definition and walks them together. It creates a merger for the summary level
 * first, then recurses depth first into each subset of a composite definition. Sets are resolved
 * from a MetricSetMap by set id.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.ArrayList;
import java.util.List;

public abstract class MetricSetMerger
{
    public abstract int mergeSamples();
    
    public abstract List<MetricSet> getSourceSets();
    public abstract MetricSet getTargetSet();

    public static List<MetricSetMerger> createMergers(LoadtestResultDefinition def, MetricSetMap sets)
    {
        ArrayList<MetricSetMerger> mergerList = new ArrayList<MetricSetMerger>();
        List<EngineMetricSetDefinition> engineList = def.getEngineDefinition().getEngineList();
        int s = engineList.size();
        
        TestSummaryMetricDefinition[] engineDefs = new TestSummaryMetricDefinition[s];
        for(int n=0; n < s; ++n)
            engineDefs[n] = engineList.get(n).getTestSummaryDefinition();
        
        createMergers(def.getTestSummaryDefinition(), engineDefs, sets, mergerList);
        
        return mergerList;
    }

    private static void createMergers(MetricSetDefinition def, MetricSetDefinition[] peers, MetricSetMap builder, ArrayList<MetricSetMerger> mergerList)
    {
        MetricSetMerger merger = createMetricSetMerger(def, peers, builder);
        mergerList.add(merger);
        
        // Recursion stops at a non-composite target definition.
        if (!(def instanceof CompositeMetricSetDefinition))
            return;
            
        CompositeMetricSetDefinition cdef = (CompositeMetricSetDefinition)def;

        CompositeMetricSetDefinition[] peerComp = new CompositeMetricSetDefinition[peers.length];
        // Copying into a CompositeMetricSetDefinition array throws ArrayStoreException if any peer
        // is not composite, so every peer must be composite wherever the target is.
        System.arraycopy(peers, 0, peerComp, 0, peers.length);

        List<MetricSetDefinition> subsetList = cdef.getSubsets();
        int s = subsetList.size();
        
        for(int n=0; n < s; ++n)
        {
            MetricSetDefinition nextDef = subsetList.get(n);
            MetricSetDefinition[] nextPeer = new MetricSetDefinition[peerComp.length];
            for(int p=0; p < nextPeer.length; ++p)
            {
                // Subsets are matched by position, so each peer must list its subsets in the same
                // order as the target and have at least as many.
                nextPeer[p] = peerComp[p].getSubsets().get(n);
            }
            
            createMergers(nextDef, nextPeer, builder, mergerList);
        }
    }
    
    public static MetricSetMerger createMetricSetMerger(MetricSetDefinition target, MetricSetDefinition[] sources, MetricSetMap sets)
    {
        MetricSet targetSet = sets.getSet(target.getSetId());
        MetricSet[] sourceSets = new MetricSet[sources.length];
        for(int m=0; m < sourceSets.length; ++m)
            sourceSets[m] = sets.getSet(sources[m].getSetId());
        
        // One source set uses SingleSetMerger. Any other count, zero included, builds a
        // MultipleSetMerger whose SampleMerger applies the per-metric mergers that
        // MetricMergerFactory makes for the target definition.
        if (sources.length == 1)
            return new SingleSetMerger(targetSet, sourceSets[0]);
        else
            return new MultipleSetMerger(target, sets.getSet(target.getSetId()), sourceSets, new SampleMerger(target, MetricMergerFactory.createMergers(target)));
    }
}
