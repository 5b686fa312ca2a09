/*
 * Describes a predefined counter with integer samples. On a Linux monitor, its preferred counter
 * is a VirtualCpuUsageCounter built from the stored CPU-count counter and scaling; any other
 * monitor type gets the superclass's counter.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

class VirtualCpuUsageDescriptor extends PredefinedCounterDescriptor
{
	public VirtualCpuUsageDescriptor(PredefinedMetricDefinition definition, LinuxRawCounter count, int countscaling)
	{
		super(definition, DataSampleType.INT_TYPE);
		_cpu_count = count;
		_cpu_count_scaling = countscaling;
	}

	public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
	throws PerformanceMonitorException
	{
		if(!(monitor instanceof LinuxPerformanceMonitorImp))
			return super.createPreferredCounterFor(monitor);

		LinuxPerformanceMonitorImp lmon = (LinuxPerformanceMonitorImp) monitor;
		return new VirtualCpuUsageCounter(lmon, this, _cpu_count, _cpu_count_scaling);
	}

	/**
	 * These are transient, so a deserialized descriptor holds null and 0 here, and
	 * VirtualCpuUsageCounter's constructor then rejects the null count.
	 */
	private final transient LinuxRawCounter _cpu_count;
	private final transient int _cpu_count_scaling;

	private static final long serialVersionUID = -8299590719248741078L;
}
