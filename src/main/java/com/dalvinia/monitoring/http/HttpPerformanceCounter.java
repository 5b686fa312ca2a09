package com.dalvinia.monitoring.http;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;

/**
 * An instantiation of a performance counter which will
 * be periodically sent to the back end, reporting on the behavior
 * of a the endpoint being monitored.
 * 
 * @see Counter
 */
public class HttpPerformanceCounter extends DataCounter {

	/**
	 * The key lookup when fetching the counter value
	 * from the properties map of the underlying endpoint.
	 */
	private final String _key;
	
	public HttpPerformanceCounter(HttpMonitorImp monitor, CounterDescriptor counter) {
		
		super(monitor, counter);

		_key = counter.getHttpKey();
		
		// A descriptor with no HTTP key cannot read any property, so it is rejected at
		// construction.
		if (_key == null) { throw new NullPointerException(); }
	}
	
	@Override
	protected void storeValueInBuffer(ByteBuffer buffer)
								throws PerformanceMonitorException {
				
		// _properties holds values only during collectDataFromContent. A key absent from the
		// response passes null to the store.
		_type.store(((HttpMonitorImp) _monitor)._properties.getProperty(_key), buffer);
	}
}
