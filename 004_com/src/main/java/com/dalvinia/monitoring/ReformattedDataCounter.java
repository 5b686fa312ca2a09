package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

/**
 * A subclass of {@link DataCounter} that only wraps another {@link DataCounter} in order to reformat its' output.
 * 
 * <p>
 * This base class is for modifications that apply to all {@code DataCounter}s.
 * Most reformatters just need to override {@link #reformatAndStoreValueInBuffer(Number, ByteBuffer)} to change how the data is formatted before being returned.
 */
abstract class ReformattedDataCounter extends DataCounter {
	
	protected final DataCounter _sub_counter;
	
	public ReformattedDataCounter(SystemPerformanceMonitorImp monitor, DataCounter subcounter) {
		// Shares the wrapped counter's id, so both report under one counter.
		super(monitor, subcounter._counterid);
		_sub_counter = subcounter;
	}

	/**
	 * Format the measured value and store it in the buffer.
	 * 
	 * @param value - the value measured by the sub counter
	 * @param buffer - the buffer, positioned at the start of the measured value
	 * @throws PerformanceMonitorException 
	 */
	protected abstract void reformatAndStoreValueInBuffer(Number value, ByteBuffer buffer) throws PerformanceMonitorException;
	
	@Override
	protected void storeValueInBuffer(ByteBuffer buffer) throws PerformanceMonitorException 
	{
		//Store the value of the SubCounter counter in the buffer position
		_sub_counter.storeValueInBuffer(buffer);
		//Reset the buffer position to the start of the stored value
		int position = buffer.position()-_type._data_size;
		buffer.position(position);
		//Look up the value
		final Number native_val = _type.extractValue(buffer, position);
		// The reformatter writes over the raw value in place.
		reformatAndStoreValueInBuffer(native_val, buffer);
	}
	
	@Override
	public void setSampleType(final DataSampleType type) {
		// Both types change under one lock so the data sizes used in storeValueInBuffer stay in
		// step.
		synchronized(_monitor.getCounterLock()) 
		{
			super.setSampleType(type);
			// The field is still null if this runs during the superclass constructor.
			if(_sub_counter != null) {
				_sub_counter.setSampleType(type);
			}
		}
	}

	@Override
	public boolean isMeasuring(final CounterDescriptor counter) {
		if(super.isMeasuring(counter) || _sub_counter.isMeasuring(counter)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	protected void close() throws PerformanceMonitorException {
		_sub_counter.close();
	}

}
