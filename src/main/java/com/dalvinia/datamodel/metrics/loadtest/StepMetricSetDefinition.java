/*
 * Metric set definition for a browser step, holding the step and its transaction definitions. A
 * copy clones the transactions with fresh set IDs and keeps the same step object.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.realbrowsers.model.steps.Step;

import java.util.ArrayList;
import java.util.List;

public class StepMetricSetDefinition extends PageStepMetricSetDefinition
{
    public StepMetricSetDefinition(int set_id, Step step, String step_name)
    {
        super(set_id);
        _step = step;
        // The step's description is the default name, and a non-null step_name replaces it below.
        // If both are null, no name is set here.
        if (_step != null)
        {
            setName(_step.getDescription());
        }
        if (step_name != null)
        {
            setName(step_name);
        }
    }
    
    
    
    public StepMetricSetDefinition(int set_id, StepMetricSetDefinition def, Step step)
    {
        super(set_id, def);
        _step = step;
    }
    
    
    

    @Override
    public List<? extends MetricSetDefinition> getSubsets()
    {
        return _subsets;
    }
    
    
    
    public Step getStep()
    {
        return _step;
    }
    
    
    
    @Override
    public StepMetricSetDefinition copyDefinition(LoadtestResultDefinition test_def)
    {
        // The step itself is shared between original and copy; only the definitions are new
        // objects.
        StepMetricSetDefinition copy = new StepMetricSetDefinition(test_def.getNextSetID(), this, _step);        
        for (TransactionMetricSetDefinition txn_def : _subsets)
        {
            // Each transaction copy draws its own set ID from the same result definition.
            copy._subsets.add(txn_def.copyDefinition(test_def));
        }
        return copy;        
    }
    
    
    
    protected ArrayList<TransactionMetricSetDefinition> _subsets = new ArrayList<TransactionMetricSetDefinition>();
    
    private Step _step;

    private static final long serialVersionUID = -5843537111024477237L;

}
