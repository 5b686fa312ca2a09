/*
 * Base type for objects that move samples from one or more source metric sets into a target set,
 * plus the factory that builds them for a load test. createMergers pairs the test's summary
 * definition with each engine's summary definition. It then walks composite definitions so that
 * each target subset is paired with the subset at the same position in every source.
 * createMetricSetMerger looks the sets up in the MetricSetMap by set id and picks a
 * SingleSetMerger for one source or a MultipleSetMerger otherwise.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * MetricSetMerger
 * 
 */
public abstract class MetricSetMerger
    {

    /**
     * Returns how many samples were moved into the target.
     */
    public abstract int mergeSamples();
    
    public abstract List<IMetricSet> getSourceSets();
    
    /**
     * Returns the removed set, or null when nothing was removed.
     */
    public abstract IMetricSet removeSourceSet(MetricSetDefinition definition);
    
    public abstract IMetricSet getTargetSet();

    /**
     * Example: a test with three engines gives one MultipleSetMerger over the three engine summary
     * sets for the test summary, followed by one merger per subset in depth-first, parent-first
     * order.
     */
    public static List<MetricSetMerger> createMergers(LoadtestResultDefinition test_def, MetricSetMap sets)
            {
            final ArrayList<MetricSetMerger> mergers = new ArrayList<MetricSetMerger>();
            final List<EngineMetricSetDefinition> engines = test_def.getEngineDefinition().getEngineList();
            final int num_engines = engines.size();
            // Source order follows the order of the engine list.
            final TestSummaryMetricDefinition[] summary_defs = new TestSummaryMetricDefinition[num_engines];
            for(int i = 0; i < num_engines; i++)
                {
                summary_defs[i] = engines.get(i).getTestSummaryDefinition();
                }
            createMergers(test_def.getTestSummaryDefinition(), summary_defs, sets, mergers);
            return mergers;
            }

    private static void createMergers(MetricSetDefinition target_def, MetricSetDefinition[] source_defs, MetricSetMap sets, final ArrayList<MetricSetMerger> mergers)
            {
            mergers.add(createMetricSetMerger(target_def, source_defs, sets));
            // A non-composite target ends the recursion after its own merger is added.
            if(!(target_def instanceof CompositeMetricSetDefinition))
                {
                return;
                }
            final CompositeMetricSetDefinition composite_target_def = (CompositeMetricSetDefinition)target_def;
            final CompositeMetricSetDefinition[] composite_source_defs = new CompositeMetricSetDefinition[source_defs.length];
            // When the target is composite, every source must be a CompositeMetricSetDefinition;
            // otherwise System.arraycopy throws ArrayStoreException.
            System.arraycopy(source_defs, 0, composite_source_defs, 0, source_defs.length);
            final List<? extends MetricSetDefinition> target_subsets = composite_target_def.getSubsets();
            final int num_subsets = target_subsets.size();
            for(int i = 0; i < num_subsets; i++)
                {
                final MetricSetDefinition target_subset = target_subsets.get(i);
                final MetricSetDefinition[] source_subsets = new MetricSetDefinition[composite_source_defs.length];
                for(int j = 0; j < source_subsets.length; j++)
                    {
                    // Subsets are paired by position, so each source must have at least as many
                    // subsets as the target, in the same order.
                    source_subsets[j] = composite_source_defs[j].getSubsets().get(i);
                    }
                createMergers(target_subset, source_subsets, sets, mergers);
                }
            }

    public static MetricSetMerger createMetricSetMerger(MetricSetDefinition set_def, MetricSetDefinition[] source_set_defs, MetricSetMap sets)
            {
            final IMetricSet target_set = sets.getSet(set_def.getSetId());
            final IMetricSet[] source_sets = new IMetricSet[source_set_defs.length];
            for(int i = 0; i < source_set_defs.length; i++)
                {
                source_sets[i] = sets.getSet(source_set_defs[i].getSetId());
                }
            // With exactly one source, samples are moved unchanged. With zero or several sources,
            // a MultipleSetMerger combines them using each metric's parallel merger, and with zero
            // sources it merges nothing.
            if(source_set_defs.length == 1)
                {
                return new SingleSetMerger(target_set, source_sets[0]);
                }
            else
                {
                final MetricMerger[] mergers = MetricMergerFactory.createMergers(set_def);
                final SampleMerger merger = new SampleMerger(set_def, mergers);
                return new MultipleSetMerger(set_def, sets.getSet(set_def.getSetId()), source_sets, merger);
                }
            }
    }
