/*
 * Computes host memory usage from the platform management bean's free and total physical memory,
 * reaching the bean type and its two getters by reflection. The field initializers run as part of
 * the constructor, so if the class or either method is missing, the constructor throws.
 * OsMemoryEstimator's static setup catches that and uses the plain estimator instead.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

/**
 * Retrieves system memory utilization via the SUN MX Bean.
 */
class OsBeanMemoryEstimator extends OsMemoryEstimator {

	public OsBeanMemoryEstimator() throws ClassNotFoundException, NoSuchMethodException {
	}
	final private Class<?> _bean_class = Class.forName("com.sun.management.OperatingSystemMXBean");
	final private Method _total_memory = _bean_class.getMethod("getTotalPhysicalMemorySize");
	final private Method _free_memory = _bean_class.getMethod("getFreePhysicalMemorySize");

	@Override
	public int getHostMemoryUsage() throws Exception {
		// On macOS, the system's own memory figure is used instead of the bean.
		if (getSystem().isOSX())
			return super.getHostMemoryUsage();
		// Delegate to com.sun.management.OperatingSystemMXBean
		final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
		if (_bean_class.isInstance(bean))
			try {
				final Number ntotal = (Number) _total_memory.invoke(bean);
				final Number nfree = (Number) _free_memory.invoke(bean);
				// For example, 2e9 free of 8e9 total gives 100 - 25 = 75.
				final int usage = 100 - (int) ((100f * nfree.floatValue()) / ntotal.floatValue());
				if (LocalPlaybackEngine._debug_metrics)
					Debug.log.out("LocalPlaybackEngine.getOsMemoryUtilization() - " + usage + "% memory in use (free=" + nfree + ", total=" + ntotal + ")");
				return usage;
			} catch (Exception ex)
			{}
		// Reached when the bean is not the extended type or a reflective call fails.
		return super.getHostMemoryUsage();
	}
}
