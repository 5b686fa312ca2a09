/*
 * Root of the metric definition tree for a load test summary, holding one definition per load
 * profile entry. copyDefinition clones the tree: each entry definition copies its pages, and each
 * page copies its transactions.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

public class TestSummaryMetricDefinition extends CompositeMetricSetDefinition
{
    static final long serialVersionUID = -6876284734356649596L;
    
    
    public TestSummaryMetricDefinition(int set_id)
    {
        super(set_id);
    }
    
    
    

    
    private TestSummaryMetricDefinition(int set_id, TestSummaryMetricDefinition def)
    {
        super(set_id, def);
    }
    
    
    
    
    
    @Override
    public List<? extends MetricSetDefinition> getSubsets()
    {
        return _subsets;
    }
    
    
    
    public List<ProfileEntryMetricSetDefinition> getProfileEntryDefinitions()
    {
        return _subsets;
    }
    
    
    
    public TestSummaryMetricDefinition copyDefinition(LoadtestResultDefinition test_def)
    {
        // The summary copy takes its set ID before any of its children take theirs.
        TestSummaryMetricDefinition copy = new TestSummaryMetricDefinition(test_def.getNextSetID(), this);
        
        for (ProfileEntryMetricSetDefinition entry_def : _subsets)
        {
            copy._subsets.add(entry_def.copyDefinition(test_def));
        }
        return copy;
    }
    
    

    
    /**
     * Both getSubsets and getProfileEntryDefinitions return this same list, so a change made
     * through either one shows in both.
     */
    protected ArrayList<ProfileEntryMetricSetDefinition> _subsets = new ArrayList<ProfileEntryMetricSetDefinition>();
   
}
