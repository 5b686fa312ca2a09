/*
 * Base for counters that write one sample into a ByteBuffer in their DataSampleType. The sample
 * type starts as the descriptor's preferred one. The monitor is told whenever the byte size
 * changes, so it can handle the new representation. Subclasses override the reset, close and
 * dependency hooks as they need.
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

public abstract class DataCounter {

    public DataCounter(SystemPerformanceMonitorImp monitor, CounterDescriptor counter) {
        if (monitor == null || counter == null) throw new NullPointerException();
        _monitor = monitor;
        _counterid = counter;
        setSampleType(counter.getPreferredDataSampleType());
    }

    public void setSampleType(DataSampleType type) {
        synchronized (_monitor.getCounterLock()) {
            // Example: INT_TYPE to LONG_TYPE (4 to 8 bytes) notifies the monitor, while LONG_TYPE
            // to DOUBLE_TYPE (8 bytes each) does not. The first call, from the constructor, always
            // notifies.
            if (_type == null || type._data_size != _type._data_size) {
                _monitor.handleCounterRepresentationUpdate();
            }
            _type = type;
        }
    }
    
    protected abstract void storeValueInBuffer(ByteBuffer buffer) throws PerformanceMonitorException;

    /**
     * @return the data sample type of this counter buffer as seen in the buffer
     */
    public final DataSampleType getType() { return _type; }
    
    public boolean isMeasuring(CounterDescriptor counter) {
        // Uses descriptor equality, which for BaseCounterDescriptor means equal metric
        // definitions.
        return _counterid.equals(counter);
    }

    public String toString(){
        return _counterid.toString();
    }

    protected void resetDependencies() throws PerformanceMonitorException {}
    protected void close() throws PerformanceMonitorException { }
    protected void reset() throws PerformanceMonitorException { }

    protected DataSampleType _type = null;
    protected final SystemPerformanceMonitorImp _monitor;
    public final CounterDescriptor _counterid;
}
