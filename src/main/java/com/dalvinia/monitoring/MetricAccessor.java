/*
 * Reads one metric's most recent value from the monitor's shared data buffer at a fixed byte
 * offset, decoding it with the metric's sample type. Each read holds the monitor's counter lock
 * and first confirms the accessor's definition id is still current; otherwise it throws
 * SampleDefinitionChangedException. compareSequence orders accessors by their offset in the
 * buffer.
 */
package com.dalvinia.monitoring;

public final class MetricAccessor
    implements IMetricAccessor
{
    final private SystemPerformanceMonitorImp _imp;
    final private DataSampleType _type;
    final private int _definition_id;
    final private int _buffer_offset;
    
    MetricAccessor(SystemPerformanceMonitorImp imp, int definition, DataSampleType dst, int offset)
    {
        _imp = imp;
        _definition_id = definition;
        _type = dst;
        _buffer_offset = offset;
    }
    
    public Number getLastValue()
        throws SampleDefinitionChangedException
    {
        // The lock keeps the definition check and the buffer read together, so the value comes
        // from the definition that was just confirmed.
        synchronized(_imp.getCounterLock())
        {
            _imp.checkSampleDefinition(_definition_id);
            return _type.extractValue(_imp.peekDataBuffer(), _buffer_offset);
        }
    }
    
    public double getLastDoubleValue()
        throws SampleDefinitionChangedException
    {
        synchronized(_imp.getCounterLock())
        {
            _imp.checkSampleDefinition(_definition_id);
            return _type.extractDoubleValue(_imp.peekDataBuffer(), _buffer_offset);
        }
    }
    
    public int compareSequence(MetricAccessor that)
    {
        // Negative when this metric's slot precedes the other's, zero for the same offset; for
        // offsets 8 and 24 it returns -16.
        return _buffer_offset - that._buffer_offset; //safe because arguments will not be close to the integer bounds 
    }
}
