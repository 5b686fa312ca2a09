package com.dalvinia.agent;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Duration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The counters an agent samples, with the host name they are reported under and the sampling
 * interval. It is taken from a monitor, sent between controller and agent, saved by the agent
 * and written at the head of each agent log.
 */
public class MonitorConfiguration implements Serializable
{
	/**
	 * Captures the active counters, sample definition id and sampling interval of the monitor.
	 */
	public MonitorConfiguration(String hostname, ISystemPerformanceMonitor monitor)
	{
		_host_name = hostname;
		final List<CounterDescriptor> counters = new ArrayList<CounterDescriptor>();
		_sample_id = monitor.loadActiveCounters(counters);
		_counters = counters;
		_sampling_interval = monitor.getSampleCollectionInterval();
	}

	public String getHostName()
	{
		return _host_name;
	}

	public List<CounterDescriptor> getCounters()
	{
		return Collections.unmodifiableList(_counters);
	}

	/** @return the sample definition id of the monitor when this configuration was taken from it */
	public int getSampleId()
	{
		return _sample_id;
	}

	public Duration getSamplingInterval()
	{
		return _sampling_interval;
	}

	/**
	 * Builds the metric set definition of the counters, in counter order.
	 */
	public synchronized void configureDefinitions()
	{
		final MetricSetDefinition definitions = new MetricSetDefinition(_sample_id);
		for (CounterDescriptor counter : _counters)
			definitions.addDefinition(counter.getMetricDefinition());
		_definitions = definitions;
	}

	/** @return the metric definitions of the counters, built on first use */
	public synchronized MetricSetDefinition getDefinitions()
	{
		if (_definitions == null)
			configureDefinitions();
		return _definitions;
	}

	/**
	 * Makes the counters of this configuration the active counters of the monitor, skipping those
	 * the monitor does not support, and applies the sampling interval.
	 * @return the monitor's new sample definition id, less one for each skipped counter
	 */
	public int applyTo(ISystemPerformanceMonitor monitor) throws PerformanceMonitorException
	{
		if (_sampling_interval != null)
			monitor.setSampleCollectionInterval(_sampling_interval);
		return monitor.setActiveCounters(_counters, true);
	}

	private final String _host_name;
	private final List<CounterDescriptor> _counters;
	private final int _sample_id;
	private final Duration _sampling_interval;
	private MetricSetDefinition _definitions = null;

	private static final long serialVersionUID = -3071298745519632187L;
}
