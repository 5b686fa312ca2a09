package com.dalvinia.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * A counter descriptor to create another counter descriptor the first of which
 * that creates or returns a counter instance wins.  The precedence of near-equivalent counters
 * makes it so that only one counter will collect statistics for the counter when there is
 * more than one possible counter.  It is more efficient to allow the more-efficient
 * counter implementation (such as a local counter) to collect statistics and share that counter
 * if available than it is to allow each individual counter create their own independent
 * counters.
 *
 */
public class RedundantCounterDescriptor extends BaseSharedCounterDescriptor {
	private final CounterDescriptor[] _descriptors;
	private static final long serialVersionUID = -49189392330129286L;
	
	/**
	 * At least one descriptor is required; an empty array fails on descriptors[0]. The array is
	 * stored as given. Its first entry goes to the superclass and supplies getHttpKey.
	 */
	public RedundantCounterDescriptor(CounterDescriptor... descriptors) {
		super(descriptors[0]);
		this._descriptors = descriptors;
	}

	@Override
	public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
			throws PerformanceMonitorException {
		// Descriptors are tried in order, and the first non-null counter wins. A failure is
		// rethrown only if no descriptor produced a counter, and then only the last one. If every
		// descriptor returns null, the result is null.
		PerformanceMonitorException last_ex = null;
		for (CounterDescriptor cd : _descriptors) {
			try {
				DataCounter ctr = cd.createPreferredCounterFor(monitor);
				if (ctr == null) continue;
				return ctr;
			}
			catch (PerformanceMonitorException pme) {
				last_ex = pme;
			}
		}
		if (last_ex != null)
			throw last_ex;
		else
			return null;
	}

	@Override
	public String getHttpKey() {
		return _descriptors[0].getHttpKey();
	}
	@Override
	public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor)
			throws PerformanceMonitorException {
		List<String> paths = new ArrayList<String>();
		for (CounterDescriptor cd : _descriptors) {
			paths.addAll( cd.getWindowsPaths(monitor) );
		}
		return paths;
	}
}
