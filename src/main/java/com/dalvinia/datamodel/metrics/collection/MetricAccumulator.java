package com.dalvinia.datamodel.metrics.collection;

/**
 * Collects the measurements of one metric set while a test runs and turns them into a sample on
 * demand. An accumulator may have a child (e.g. a live accumulator) that receives the same
 * measurements.
 */
public interface MetricAccumulator
{
    /**
     * @return the sample of the measurements collected since the last call, tagged with its set id.
     */
    SampleIdWrapper extractSample(long elapsed_time);

    MetricAccumulator getChild();

    void setChild(MetricAccumulator child);

    void setTestStartTime(long start_time);
}
