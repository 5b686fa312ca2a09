package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

/**
 * A data counter that reformats the data obtained from a subcounter.
 * To implement this type of counter, create a new instance with the subcounter.
 * {@link #storeValueInBuffer(ByteBuffer)} will then be called with the buffer;
 * the reformatted data counter should obtain the value from the subcounter
 * (the value when this method is called will be from the current interval)
 * and then write the reformatted value into the buffer, overwriting the subcounter's value.
 *
 */
abstract class ReformattedDataCounter
extends DataCounter
{
	protected final DataCounter _sub_counter;

	/**
	 * Creates a new reformatted data counter, where the counter's data type takes
	 * the same counter id as the provided subcounter.  In this case, the
	 * id for this data counter variable may conflict with an existing counter
	 * of a different type.
	 *
	 * @param monitor		the performance monitor
	 * @param subcounter	a subordinate counter from which raw data is provided
	 */
	public ReformattedDataCounter(
						SystemPerformanceMonitorImp monitor,
						DataCounter subcounter) {
		// This counter shares the subcounter's id, so both report under the same counter id.
		super(monitor, subcounter._counterid);
		_sub_counter = subcounter;
	}

	/**
	 * Called when the raw data value from the subcounter is retrieved and must
	 * be reformatted and stored into the buffer.
	 *
	 * @param value			the raw data value
	 * @param buffer		storage for reformatted data
	 *
	 * @throws PerformanceMonitorException 
	 */
	protected abstract void reformatAndStoreValueInBuffer(Number value, ByteBuffer buffer)
	throws PerformanceMonitorException;



	@Override
	protected void storeValueInBuffer(ByteBuffer buffer)
	throws PerformanceMonitorException {
		_sub_counter.storeValueInBuffer(buffer);
		// rewind to the value just written by the subcounter so it gets overwritten
		int position = buffer.position() - _type._data_size;
		buffer.position( position );
		Number value = _type.extractValue(buffer, position);
		reformatAndStoreValueInBuffer(value, buffer);
	}
	@Override
	public void setSampleType(DataSampleType type) {
		// Holding the monitor's counter lock makes both counters change type together.
		// _sub_counter is final but is still null if this runs while the superclass constructor is
		// executing.
		synchronized (_monitor.getCounterLock()) {
			super.setSampleType(type);
			if (_sub_counter != null)
				_sub_counter.setSampleType(type);
		}
	}
	@Override
	public boolean isMeasuring(CounterDescriptor counter) {
		return super.isMeasuring(counter)
				|| _sub_counter.isMeasuring(counter);
	}

	@Override
	protected void close() throws PerformanceMonitorException {
		_sub_counter.close();
	}

}
