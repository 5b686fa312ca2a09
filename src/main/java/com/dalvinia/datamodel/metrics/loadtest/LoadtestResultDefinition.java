package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.Arrays;
import java.util.List;

/**
 * The root of the metric set definitions of a load test result: the test summary (with its
 * profile entries, pages and transactions), the servers and the engines. It hands out the set ids
 * of every definition in the result, so that they are unique within it.
 */
public class LoadtestResultDefinition extends CompositeMetricSetDefinition
{
    public LoadtestResultDefinition()
    {
        super(ROOT_SET_ID);
        // Ids 0 to 3 in this order: the controller's live summary events read set 2 as the
        // test summary.
        _servers = new AllServersMetricDefinition(getNextSetID());
        _test_summary = new TestSummaryMetricDefinition(getNextSetID());
        _engines = new AllEnginesMetricDefinition(getNextSetID());
    }

    /**
     * @return a set id not yet used in this result.
     */
    public synchronized int getNextSetID()
    {
        return _next_set_id++;
    }

    public TestSummaryMetricDefinition getTestSummaryDefinition()
    {
        return _test_summary;
    }

    public AllServersMetricDefinition getServerDefinition()
    {
        return _servers;
    }

    public AllEnginesMetricDefinition getEngineDefinition()
    {
        return _engines;
    }

    @Override
    public List<? extends MetricSetDefinition> getSubsets()
    {
        return Arrays.asList(_test_summary, _servers, _engines);
    }

    private static final int ROOT_SET_ID = 0;

    private int _next_set_id = ROOT_SET_ID + 1;
    private final TestSummaryMetricDefinition _test_summary;
    private final AllServersMetricDefinition _servers;
    private final AllEnginesMetricDefinition _engines;

    private static final long serialVersionUID = 1L;
}
