/*
 * Stores the samples recorded for one metric set, kept in timestamp order when the set's
 * definition has an elapsed-time metric and ordering is enforced. Every mutable field is guarded
 * by the monitor of the synchronized sample list, so callers holding that lock see consistent
 * state. Adding a sample inserts it, rejects duplicate timestamps, trims the list to the optional
 * window size, drops the cached read-only snapshot and then, outside the lock, schedules a
 * sample-added event for the listeners captured at that moment. The sort mode is cached, and a
 * null value makes the next query rescan the samples to decide whether they are ordered.
 */
package com.dalvinia.datamodel.metrics;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.helpers.SampleComparator;
import com.dalvinia.datamodel.metrics.operation.FireSampleAddedEvent;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MetricSet implements IMetricSet
{
	public MetricSet(MetricSetDefinition set_def)
	{
		_set_id = set_def.getSetId();
		_samples = Collections.synchronizedList(new ArrayList<ISample>());
		// Stays -1 when the definition lacks the elapsed-time metric, which turns off all
		// timestamp ordering and binary searching.
		_timestamp_index = set_def.findDefinitionIndex(
			PredefinedMetricDefinition.ELAPSED_TIME);
	}

	public void setSampleWindowSize(Integer sample_window_size)
	{
		synchronized (_samples) {
			// A negative window means unlimited, the same as null.
			if ((sample_window_size != null) && (sample_window_size < 0)) {
				sample_window_size = null;
			}

			_sample_window_size = sample_window_size;
			// Applied at once, so shrinking the window drops old samples immediately.
			purgeOldSamples();
		}
	}

	public int getSetId()
	{
		return _set_id;
	}

	public int getNumberSamples()
	{
		return _samples.size();
	}

	public boolean addSample(ISample sample)
	{
		// lock the samples so that no one adds new listeners, since
		// we will be giving out a reference to the listeners variable.
		final MetricSetListener[] listeners;
		synchronized (_samples) {
			if (!insertSample(sample)) {
				return false;
			}

			// The cached snapshot no longer matches, so the next getSampleList call rebuilds it.
			_external_list = null;
			purgeOldSamples();
			listeners = _listeners;
		}
		if (listeners.length > 0) {
			MetricStorageService.schedule(
				new FireSampleAddedEvent(this, sample, listeners));
		}

		return true;
	}

	private boolean insertSample(final ISample sample)
	{
		if ((_timestamp_index < 0) || !isSampleOrderingEnforced()) {
			// A plain append may break the order, so a known SORTED state is reset to unknown and
			// getSortMode rescans on demand.
			if (_sort_mode == IMetricSet.SortMode.SORTED) {
				_sort_mode = null;
			}
			return _samples.add(sample);
		}

		ISample lastsample = getLastSample();
		if (lastsample == null) {
			return _samples.add(sample);
		}

		final Comparator<ISample> comparator =
			SampleComparator.getComparator(_timestamp_index);

		// Newer-than-last samples are appended directly; older ones are placed by binary search.
		// For example, with timestamps [10, 20, 30] and a new 25, binarySearch returns -3, and
		// ~(-3) = 2 gives [10, 20, 25, 30].
		int i = comparator.compare(lastsample, sample);
		if (i < 0) {
			return _samples.add(sample);
		} else if (i > 0) {
			i = Collections.binarySearch(_samples, sample, comparator);
			if (i < 0) {
				_samples.add(~i, sample);
				return true;
			}
		} else {
			// An equal timestamp to the last sample takes the shared duplicate check below with
			// that last index.
			i = _samples.size() - 1;
		}

		// the binary search returned a valid index value - but perhaps
		// the samples aren't really equal: check if their metrics are equal.
		if (!Utils.equal(_samples.get(i), sample)) {
			Debug.log.out(
				"Attempted to insert sample " +
				sample +
				" but another sample with duplicate timestamp exists: " +
				_samples.get(i));
		}

		// Any sample whose timestamp is already present is rejected, whether or not its metrics
		// match.
		return false;
	}

	/**
	 * Removes samples if this metric set has a window size defined
	 * (samples older than the size window are removed).
	 */
	private void purgeOldSamples()
	{
		synchronized (_samples) {
			if (_sample_window_size == null) {
				return;
			}

			final int maxsize = _sample_window_size;
			if (_samples.size() > maxsize) {
				// Removes the oldest samples from the front; a window of 3 over 5 samples clears
				// indexes 0 and 1, and a window of 0 empties the list.
				_samples.subList(0, _samples.size() - maxsize).clear();
				_external_list = null;
			}
		}
	}

	public boolean isSampleOrderingEnforced()
	{
		if (getSortMode() == IMetricSet.SortMode.SORT_REQUIRED) {
			return true;
		} else {
			return false;
		}
	}

	public void setSampleOrderingEnforced(boolean enforce)
	{
		synchronized (_samples) {
			if (enforce) {
				_sort_mode = IMetricSet.SortMode.SORT_REQUIRED;
			} else if (_sort_mode == IMetricSet.SortMode.SORT_REQUIRED) {
				// The samples were kept ordered while enforcement was on, so they are still known
				// to be sorted; other modes are left unchanged.
				_sort_mode = IMetricSet.SortMode.SORTED;
			}
		}
	}

	public ISample getSample(int index)
	{
		return _samples.get(index);
	}

	public ISample getLastSample()
	{
		ISample sample = null;
		synchronized (_samples) {
			int samples = getNumberSamples();
			if (samples > 0) {
				sample = _samples.get(samples - 1);
			}
		}
		return sample;
	}

	public List<ISample> getRecentSamples(int max)
	{
		final List<ISample> samples = new ArrayList<ISample>();
		synchronized (_samples) {
			// A max of zero or less yields an empty list, since the start index is then at or past
			// the end.
			int num_to_get = Math.min(getNumberSamples(), max);
			for (int i = getNumberSamples() - num_to_get;
				 i < getNumberSamples();
				 ++i) {
				samples.add(_samples.get(i));
			}

			return samples;
		}
	}

	public ISample findSample(int metric_index, Object value)
	{
		synchronized (_samples) {
			int index = findSampleIndex(metric_index, value);
			if (index < 0) {
				return null;
			}

			return _samples.get(index);
		}
	}

	public int findSampleIndex(int metric_index, Object value)
	{
		synchronized (_samples) {
			// Binary search is used only for the timestamp metric and when the sort mode is SORTED
			// or later in SortMode's declaration order.
			if ((metric_index == _timestamp_index) &&
				(IMetricSet.SortMode.SORTED.compareTo(getSortMode()) <= 0)) {
				try {
					Comparable key = (Comparable) value;
					int low = 0;
					int high = _samples.size() - 1;

					while (low <= high) {
						int mid = (low + high) >> 1;
						Object test =
							_samples.get(mid).
								getMetric(_timestamp_index);
						int comp = key.compareTo(test);
						if (comp > 0) {
							low = mid + 1;
						} else if (comp < 0) {
							high = mid - 1;
						} else {
							return mid;
						}
					}
					// A completed binary search with no match returns -1 without trying the linear
					// scan.
					return -1;
				} catch (RuntimeException re) {
					// A non-comparable or mismatched timestamp lands here and falls through to the
					// linear scan.
					Debug.log.out(
						"MetricSet.findSampleIndex - sample ordering enforced," +
						" but an invalid entry was detected or requested", re);

				}
			}

			for (int i = 0; i < _samples.size(); ++i) {
				ISample sample = _samples.get(i);
				// The linear scan returns the first sample whose metric at metric_index equals the
				// value, null-tolerant through Utils.equal.
				if (Utils.equal(value, sample.getMetric(metric_index))) {
					return i;
				}

			}

			return -1;
		}
	}

	public int findIndexFor(ISample sample)
	{
		int index;
		synchronized (_samples) {
			if ((_timestamp_index < 0) ||
				(IMetricSet.SortMode.SORTED.compareTo(getSortMode()) > 0)) {
				index = _samples.indexOf(sample);
				if (index < 0) {
					// Encodes "not found" like binarySearch, with the insertion point at the end
					// of the list, so callers can decode it with ~index.
					index = ~_samples.size();
				}
			} else {
				index = Collections.binarySearch(
					_samples,
					sample,
					SampleComparator.getComparator(_timestamp_index));
			}
		}
		return index;
	}

	public int indexOf(ISample sample)
	{
		// Collapses every negative insertion-point code to -1.
		return Math.max(findIndexFor(sample), -1);
	}

	public List<ISample> getSampleList()
	{
		// Build the snapshot inside the lock so that it is consistent
		// with the current samples.
		synchronized (_samples) {
			if (_external_list == null) {
				_external_list =
					Collections.unmodifiableList(
						new ArrayList<ISample>(_samples));
			}
			return _external_list;
		}
	}

	@Override
	public String toString()
	{
		final StringBuilder buffer = new StringBuilder();
		synchronized (_samples) {
			for (final ISample sample : _samples)
			{
				buffer.append(sample.toString());
			}
		}
		return buffer.toString();
	}

	public void removeAllSamples()
	{
		synchronized (_samples) {
			_samples.clear();
			// An empty cached snapshot still matches the now-empty sample list, so it can be kept.
			if ((_external_list != null) && (_external_list.isEmpty() == false)) {
				_external_list = null;
			}
		}
	}

	public void removeSample(ISample sample)
	{
		synchronized (_samples) {
			if (_samples.remove(sample)) {
				_external_list = null;
			}
		}
	}

	public void addMetricSetListener(MetricSetListener listener)
	{
		if (listener == null) {
			throw new NullPointerException();
		}
		synchronized (_samples) {
			_listeners =
				(MetricSetListener[]) ArrayUtils.addTo(_listeners, listener);
		}
	}

	public void removeMetricSetListener(MetricSetListener listener)
	{
		synchronized (_samples) {
			switch (_listeners.length) {
				case 0:
					// do nothing
					break;

				case 1:
					// Removal with a single listener compares by identity.
					if (_listeners[0] == listener) {
						_listeners = NO_LISTENERS;
					}
					break;

				default:
					_listeners =
						(MetricSetListener[]) ArrayUtils.removeFrom(_listeners, listener);
					break;
			}
		}
	}

	/**
	 * Returns a copy of the listeners array.
	 */
	public MetricSetListener[] getListeners()
	{
		synchronized (_samples) {
			if (_listeners.length == 0) {
				return NO_LISTENERS;
			} else {
				// A clone keeps callers from changing the internal array.
				return _listeners.clone();
			}
		}
	}

	public boolean hasListeners()
	{
		synchronized (_samples) {
			return _listeners.length > 0;
		}
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Listeners are transient and are not restored; other transient fields come back null, so
		// the window becomes unlimited and the sort mode is rescanned.
		_listeners = NO_LISTENERS;
	}

	public void expand(MetricDefinition metric_def, List<?> values)
	{
		synchronized (_samples) {
			// Each new value is paired with the sample at the same position, so the counts must
			// match exactly.
			if (values.size() != getNumberSamples()) {
				throw new IllegalArgumentException(
					"The number of new values is not the same as the number " +
					"of samples in the metric set");
			}

			for (int i = 0; i < values.size(); ++i) {
				final ISample sample = _samples.get(i);
				if (!(sample instanceof Sample)) {
					throw new IllegalArgumentException(
						"Illegal sample type found in MetricSet: " +
						sample.getClass().getSimpleName());
				}
				((Sample) sample).expand(values.get(i));
			}
		}
	}

	/**
	 * Each sample drops the metric value at the given index, keeping samples aligned with a
	 * definition that removed that metric.
	 */
	public void trim(int index)
	{
		synchronized (_samples) {
			for (final ISample sample : _samples)
			{
				if (!(sample instanceof Sample)) {
					throw new IllegalArgumentException(
						"Illegal sample type found in MetricSet: " +
						sample.getClass().getSimpleName());
				}
				((Sample) sample).trim(index);
			}
		}
	}

	/**
	 * Returns the sort mode of the samples by timestamp, scanning the
	 * samples to determine it if it is not yet known.
	 */
	private SortMode getSortMode()
	{
		if (_timestamp_index < 0) {
			return IMetricSet.SortMode.UNSORTED;
		}
		synchronized (_samples) {
			if (_sort_mode == null) {
				// The scan stops at the first decrease; timestamps [10, 30, 20] give UNSORTED
				// because 30 > 20, while a null or non-comparable timestamp also gives UNSORTED
				// through the exception.
				if (_samples.isEmpty() == false) {
					try {
						Iterator<ISample> it = _samples.iterator();
						Comparable previous_time = (Comparable)
							it.next().getMetric(_timestamp_index);
						while (it.hasNext()) {
							Comparable time = (Comparable)
								it.next().getMetric(_timestamp_index);
							if (previous_time.compareTo(time) > 0) {
								_sort_mode = IMetricSet.SortMode.UNSORTED;
								return _sort_mode;
							}
							previous_time = time;
						}
						_sort_mode = IMetricSet.SortMode.SORTED;
					} catch (RuntimeException re) {
						_sort_mode = IMetricSet.SortMode.UNSORTED;
					}
				} else {
					// An empty set is trivially sorted.
					_sort_mode = IMetricSet.SortMode.SORTED;
				}
			}
			return _sort_mode;
		}
	}

	/**
	 * Replaced as a whole under the samples lock rather than edited in place in the removal paths
	 * shown, so addSample can hand a captured reference to the event outside the lock.
	 */
	private transient MetricSetListener[] _listeners = NO_LISTENERS;
	private static final MetricSetListener[] NO_LISTENERS =
		new MetricSetListener[0];

	private final int _set_id;
	private final int _timestamp_index;
	private final List<ISample> _samples;

	private transient Integer _sample_window_size = null;

	private transient List<ISample> _external_list = null;

	/**
	 * Null means unknown and is worked out lazily by getSortMode; a new set starts by enforcing
	 * timestamp order.
	 */
	private transient SortMode _sort_mode = SortMode.SORT_REQUIRED;

	private static final long serialVersionUID = 3998629994368766855L;
}
