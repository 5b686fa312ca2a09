package com.dalvinia.datamodel.metrics.loadtest;

import java.util.StringTokenizer;

/**
 * The <code>MetricSelection</code> class represents a metric at a particular metric set and metric index within that metric set.
 */

public class MetricSelection
{
	/**
	 * Constructs a <code>MetricSelection</code> from the specified metric set ID and metric index within the metric set.
	 *
	 * @param set_id			the ID (index) of the metric set within the test wrapper
	 * @param metric_index		the metric index within the metric set
	 */
	public MetricSelection(int set_id, int metric_index)
	{
		_set_id = set_id;
		_metric_index = metric_index;
	}

	/**
	 * Constructs a <code>MetricSelection</code> from a previously persisted state.
	 * WARNING: do not make implementation changes without a corresponding change to method saveAsString.
	 *
	 * @param persisted_state the persisted <code>MetricSelection</code> state
	 */
	public MetricSelection(String persisted_state)
	{
		// The format is "set_id,metric_index": "3,7" gives set 3 and index 7. A missing token
		// throws NoSuchElementException, a non-integer throws NumberFormatException, and any extra
		// tokens are ignored.
		StringTokenizer tokenizer = new StringTokenizer(persisted_state, ",");

		_set_id = Integer.parseInt(tokenizer.nextToken());
		_metric_index = Integer.parseInt(tokenizer.nextToken());

	}

	/**
	 * Returns the persisted state of this selection, as read by the <code>String</code> constructor.
	 *
	 * @return the persisted state of this selection
	 */
	public String saveAsString()
	{
		// Set 3 with index 7 saves as "3,7". Negative values also survive the round trip, because
		// the comma is the only delimiter.
		StringBuffer buffer = new StringBuffer();
		buffer.append(_set_id);
		buffer.append(',');
		buffer.append(_metric_index);
		return buffer.toString();
	}

	/**
	 * Returns a readable description of the metric set ID and metric index.
	 *
	 * @return a readable description of this selection
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("set_id=");
		buffer.append(_set_id);
		buffer.append(", metric_index=");
		buffer.append(_metric_index);
		return buffer.toString();
	}

	/**
	 * The metric set ID.
	 */
	public int _set_id;

	/**
	 * The metric index within the metric set.
	 */
	public int _metric_index;
}
