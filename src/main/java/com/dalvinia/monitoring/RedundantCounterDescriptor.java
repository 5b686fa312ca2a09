package com.dalvinia.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a Counter that can be measured on multiple OS platforms.
 * 
 * The order in which the values are specified matter.
 * 
 * This Class allows you to specify a list of counters.
 * 
 * <p>
 * The first counter is the preferred counter. The remaining counters are used in order
 * until one of them creates a counter. If none does, the last exception thrown is rethrown,
 * or null is returned if there was none.
 * 
 * @see PredefinedCounterDescriptor
 */
public class RedundantCounterDescriptor extends BaseSharedCounterDescriptor {

	
	/* ********************************************************************* */
	/* ***********************  Non-static Members  ************************** */
	/* ********************************************************************* */

	
	private final CounterDescriptor[] _descriptors;
	
	
	/* ********************************************************************* */
	/* *********************  Constructor(s) ****************************** */
	/* ********************************************************************* */
	
	/**
	 * Create a new RedundantCounterDescriptor that will prefer the first descriptor's
	 * implementation over all others.
	 * 
	 * @param descriptors - the descriptors to try in order; the first one is the preferred one
	 * 
	 * @see PredefinedCounterDescriptor
	 */
	 public RedundantCounterDescriptor(final CounterDescriptor... descriptors) {
		// An empty argument list fails here with ArrayIndexOutOfBoundsException; the superclass is
		// built from the first descriptor only.
		super(descriptors[0]);
		// The array is kept as passed; its order is the fallback order.
		_descriptors = descriptors;
	}
	
	/* ******************************************************************** */
	/* ****************  Methods for Creating Counters ******************** */
	/* ******************************************************************** */

	@Override
	public DataCounter createPreferredCounterFor(final SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {
		PerformanceMonitorException last_ex = null;
		for(CounterDescriptor cd : _descriptors) {
			try {
				final DataCounter ctr = cd.createPreferredCounterFor(monitor);
				// Null means this descriptor cannot supply a counter here, so try the next one.
				if(ctr == null) {continue;}
				return ctr;
			} catch(PerformanceMonitorException pme) {
				// Earlier exceptions are dropped; only the most recent is kept.
				last_ex = pme;
			}
		}
		// Any failure outranks an all-null result: for [A throws, B returns null], A's exception
		// is thrown.
		if(last_ex != null) {
			throw last_ex;
		}
		else {
			return null;
		}
	}

	@Override
	public String getHttpKey() {
		// Only the preferred descriptor's key is used, even when a fallback created the counter.
		return _descriptors[0].getHttpKey();
	}
	
	// *************************************************
	// *****************  Advanced Methods - don't use these lightly
	// *************************************************
	
	@Override
	public List<String> getWindowsPaths(final SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {
		// Paths of all descriptors in order, duplicates kept; one failing descriptor aborts the
		// whole call.
		final List<String> paths = new ArrayList<String>();
		for(CounterDescriptor cd : _descriptors) {
			paths.addAll(cd.getWindowsPaths(monitor));
		}
		return paths;
	}
	
	// ================================================
	//        Standard Class Methods
	// ================================================
	
	
	private static final long serialVersionUID = -49189392330129286L;
	
}
