package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricSetMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A list of engine samples from a specific engine, and can
 * return the metric set ids that are in various samples.
 */
public class EngineSampleList implements Serializable {

	public EngineSampleList(UUID test_id) {
		_test_id = test_id;
	}

	public void addSample(SampleIdWrapper sample) {
		_samples.add(sample);
	}

	public List<SampleIdWrapper> getSamples() {
		// Returns the live list, not a copy; changes made through it affect this object.
		return _samples;
	}
	
	public UUID getTestId() {
		return _test_id;
	}
	
	/**
	 * Returns a SortedSet of the metric set ids available in this list of samples.
	 * Used for determining how many types of samples are available.
	 */
	public SortedSet<Integer> getAvailableMetricSetIds() {
		// A TreeSet gives ascending ids with duplicates collapsed.
		SortedSet<Integer> ids = new TreeSet<Integer>();
		for (SampleIdWrapper wrapper : _samples) {
			ids.add(wrapper.getMetricSetId());
		}
		return ids;
	}

	/**
	 * Adds all of the samples in this sample list to the
	 * supplied MetricSetMap, by using each wrapper's MetricSetId.
	 * IMPORTANT:  Removes the samples from this EngineSampleList.
	 */
	public void addSamplesToMetricSets(MetricSetMap sets) {
		// Each sample is removed before it is handed on, and the list is empty afterwards. Each
		// remove(0) shifts the remaining entries down.
		while (_samples.size() > 0){
			// Must remove from list to allow garbage collection of samples.
			SampleIdWrapper wrapper = _samples.remove(0);
			wrapper.addToMetricSetSet(sets);
		}
	}

	private ArrayList<SampleIdWrapper> _samples = new ArrayList<SampleIdWrapper>();
	private final UUID _test_id;
	
	private static final long serialVersionUID = -4505227412616430056L;
}
