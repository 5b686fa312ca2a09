package com.aldelix.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.io.Serializable;
import java.util.UUID;

/**
 *  Contains information about the test, except for the recording,
 *  scripts, and load profile.
 * 
 */
public class TestConfigurationDescription implements Serializable {
    

    /**
     * Used when no engine is involved. The engine definitions stay null, and the test definitions
     * come from the result's own definition.
     */
    public TestConfigurationDescription(LoadtestResult result){
        _test_id = result.getTestId();
        _name = result.getName();
        _engine_definitions = null;
        _test_definitions = result.getDefinition().getTestSummaryDefinition();
    }
    
    /**
     * The engine must not be null, because its definitions are read right away. The test
     * definitions then come from the engine's definitions, not from the result's.
     */
    public TestConfigurationDescription(LoadtestResult result, EngineMetricSetDefinition engine){
        _test_id = result.getTestId();
        _name = result.getName();
        _engine_definitions = engine;
        _test_definitions = _engine_definitions.getTestSummaryDefinition();
    }
    
    
    /**
     *  Returns the name of the test.
     */
    public String getName(){ return _name; }
    
    
    /**
     *  Returns the ID of the test.
     */
    public UUID getTestId(){ return _test_id; }
    
    
    /**
     *  Returns the metric definitions of the test section of the result.
     */
    public TestSummaryMetricDefinition getTestDefinitions(){ return _test_definitions; }
    
    

    /**
     *  Returns the engine metric definitions of the result, or null if this
     * description was created without an engine.
     */
    public EngineMetricSetDefinition getEngineDefinitions(){ return _engine_definitions; }

        
    private final UUID _test_id;
    private final EngineMetricSetDefinition _engine_definitions;
    private final TestSummaryMetricDefinition _test_definitions;
    private final String _name;
    
    
    /**
     * Changing this value makes instances serialized with the old value unreadable.
     */
    private static final long serialVersionUID = -3545410381033561654L;
}
