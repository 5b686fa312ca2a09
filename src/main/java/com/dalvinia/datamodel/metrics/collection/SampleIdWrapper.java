package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.ISample;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A container to keep a {@link Sample} and Metric set Id.
 * <p/>
 * {@link MetricAccumulator} extractSample methods return instances of this object.
 */
public class SampleIdWrapper implements Serializable
{
	/**
	 * After a successful addToMetricSetSet, the sample is null and the id is 0.
	 */
	private ISample _sample = null;
	private int _metric_set_id;

	private static final long serialVersionUID = 8520584002777044316L;

	/**
	 * Wrap a sample and Ids of the metric_set to track.
	 *
	 * @param sample        The sample to track
	 * @param metric_set_id The metric set id (definition) for the {@link Sample}
	 */
	public SampleIdWrapper(ISample sample, int metric_set_id)
	{
		_sample = sample;
		_metric_set_id = metric_set_id;
	}

	/**
	 * Get the tracked {@link Sample}
	 *
	 * @return The sample
	 */
	public ISample getSample()
	{
		return _sample;
	}

	/**
	 * Get the metric set id for the {@link Sample}.
	 * <p/>
	 * The Id does not need to exist in the parent {@link MetricSetMap}
	 *
	 * @return The Id for the {@link MetricSet}
	 */
	public int getMetricSetId()
	{
		return _metric_set_id;
	}

	/**
	 * Attempt to add the {@link Sample} to the {@link MetricSet}
	 *
	 * @param set_mapping Where to find the {@link MetricSet} by Id
	 * @return True if the Sample was added to the set
	 */
	public boolean addToMetricSetSet(MetricSetMap set_mapping)
	{
		IMetricSet set = set_mapping.getSet(_metric_set_id);
		// Both the sample and the set must be present. On false nothing changes, so the caller can
		// retry with another map.
		if ((_sample != null) && (set != null))
		{
			boolean added = set.addSample(_sample);
			// The wrapper is emptied once the set accepts the sample, so a second call returns false
			// instead of adding the sample twice.
			if (added)
			{
				_sample = null;
				_metric_set_id = 0;
			}
			return added;
		}
		return false;
	}

	/**
	 * Utility method to unwrap an entire {@link MetricSet}
	 *
	 * @param set MetricSet to unwrap
	 * @return List of SampleIdWrappers unwrapped
	 */
	public static List<SampleIdWrapper> removeSamples(IMetricSet set)
	{
		ArrayList<SampleIdWrapper> list = new ArrayList<SampleIdWrapper>(set.getNumberSamples());
		for (ISample sample : set.getSampleList())
		{
			// Every wrapper carries this set's id so addToMetricSetSet can route the sample back
			// to a set with that id.
			list.add(new SampleIdWrapper(sample, set.getSetId()));
		}
		// The samples are removed only after they are wrapped, so they end up in the returned list
		// and no longer in the set.
		set.removeAllSamples();
		return list;
	}
}
