/*
 * Holds the samples of one metric set in a synchronized list, and every compound step locks on
 * that list. When the set's definition includes the elapsed-time metric and ordering is enforced,
 * addSample keeps samples in timestamp order and rejects duplicate timestamps. Otherwise it simply
 * appends, and the sort state is later rediscovered by scanning. Lookups use binary search when
 * the set is known to be sorted, caps the count with a sample window, caches an unmodifiable
 * snapshot until the next change, and hands listener notification to MetricStorageService outside
 * the lock.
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class MetricSet implements Serializable
{
    /**
     * Declaration order matters: lookups test SORTED.compareTo(mode) <= 0, so both SORTED and
     * SORT_REQUIRED count as sorted, and UNSORTED does not.
     */
    public static enum SortMode
    {
        UNSORTED,
        SORTED,
        SORT_REQUIRED
    }

    public MetricSet(MetricSetDefinition definition)
    {
        _set_id = definition.getSetId();
        _samples = Collections.synchronizedList(new ArrayList<Sample>());

        // This is -1 when the definition lacks the elapsed-time metric; getSortMode then always
        // reports UNSORTED, and lookups fall back to linear scans.
        _timestamp_index = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    }

    public void setSampleWindowSize(int windowSize)
    {
        synchronized (_samples)
        {
            _sample_window_size = windowSize;
            // Purging here makes a smaller window take effect at once rather than on the next add.
            purgeOldSamples();
        }
    }

    public int getSampleWindowSize()
    {
        return _sample_window_size;
    }

    public int getSetId()
    {
        return _set_id;
    }

    public int getNumberSamples()
    {
        return _samples.size();
    }

    /**
     * Add the Sample to the pool of Samples.
     */
    public boolean addSample(Sample sample)
    {
        MetricSetListener[] listeners;
        synchronized (_samples)
        {
            if (!insertSample(sample))
                return false;

            // Clears the cached snapshot so the next getSampleList call copies the list again.
            _external_list = null;

            purgeOldSamples();
            // The listener array is read under the same lock that adding and removing listeners
            // use, and the event is scheduled after the lock is released.
            listeners = _listeners;
        }

        if (listeners.length > 0)
        {
            MetricStorageService.schedule(new FireSampleAddedEvent(this, sample, listeners));
        }

        return true;
    }

    private boolean insertSample(Sample sample)
    {
        // The ordered path runs only when a timestamp exists and the mode is SORT_REQUIRED.
        if (_timestamp_index >= 0 && isSampleOrderingEnforced())
        {
            // I expect that values will either come in in order (just
            // appending to the end) or in order from the end to the
            // beginning (prepending to the beginning).
            // I expect the prepend case to be rare

            Sample last_sample = getLastSample();
            if (last_sample == null)
            {
                return _samples.add(sample);
            }

            Comparator comparator = SampleComparator.getComparator(_timestamp_index);
            int comparison = comparator.compare(last_sample, sample);

            // A negative result means the last sample's timestamp is earlier. For example, last 10
            // and new 12 appends; new 5 goes to the binary search below.
            if (comparison < 0)
            {
                // Freshly appended sample
                return _samples.add(sample);
            }

            int insertion_point;

            if (comparison > 0)
            {
                // Entry comes before existing element in list, so prepending
                // rather than appending to the list
                insertion_point = Collections.binarySearch(_samples, sample, comparator);
                // A negative result means no equal timestamp exists, and ~insertion_point is the
                // position that keeps the order. For example, -3 becomes index 2. A non-negative
                // result is the index of a sample with the same timestamp, which falls through to
                // the duplicate check.
                if (insertion_point < 0)
                {
                    // Normal case
                    _samples.add(~insertion_point, sample);
                    return true;
                }
            }
            else
            {
                // Equal timestamps with the last sample make the last index the duplicate to
                // inspect.
                insertion_point = _samples.size() - 1;
            }

            // An existing sample has exactly the same timestamp as the freshly
            // loaded sample.

            if (!Utils.equal(_samples.get(insertion_point), sample))
            {
                Debug.log.out("Attempted to insert sample " + sample
                        + " but another sample with duplicate timestamp exists: " + _samples.get(insertion_point));
            }
            // Any same-timestamp sample is rejected; a log entry is written only when its contents
            // differ.
            return false;
        }
        else
        {
            // An unordered append may break the order of a set that scanned as SORTED. Resetting
            // the mode to null forces getSortMode to rescan, while UNSORTED stays as it is.
            if (_sort_mode == SortMode.SORTED)
                _sort_mode = null;
            return _samples.add(sample);
        }
    }

    private void purgeOldSamples()
    {
        synchronized (_samples)
        {
            // A window of zero or less means no limit.
            if (_sample_window_size <= 0)
            {
                return;
            }
            if (_samples.size() > _sample_window_size)
            {
                // Drops the oldest samples from the front. For example, window 100 with 103
                // samples clears indices 0 to 2.
                _samples.subList(0, _samples.size() - _sample_window_size).clear();

                _external_list = null;
            }
        }
    }

    public boolean isSampleOrderingEnforced()
    {
        return getSortMode() == SortMode.SORT_REQUIRED;
    }

    public void setSampleOrderingEnforced(boolean value)
    {
        synchronized (_samples)
        {
            if (value)
            {
                _sort_mode = SortMode.SORT_REQUIRED;
            }
            else
            {
                // Turning enforcement off keeps the knowledge that the list is ordered. An
                // UNSORTED or unknown mode is left alone.
                if (_sort_mode == SortMode.SORT_REQUIRED)
                    _sort_mode = SortMode.SORTED;
            }
        }
    }

    public Sample getSample(int index)
    {
        return _samples.get(index);
    }

    /**
     * @return the last sample in the set, or null if the set is empty
     */
    public Sample getLastSample()
    {
        Sample last_sample = null;
        synchronized (_samples)
        {
            // The count and the get happen under one lock, so no removal can slip between them.
            int count = getNumberSamples();
            if (count > 0)
            {
                last_sample = _samples.get(count - 1);
            }
        }
        return last_sample;
    }

    /**
     * Find the sample whose metric at the given index equals the given value.
     */
    public Sample findSample(int metric_index, Object metric_value)
    {
        synchronized (_samples)
        {
            int index = findSampleIndex(metric_index, metric_value);
            if (index < 0)
                return null;

            return _samples.get(index);
        }
    }

    public int findSampleIndex(int metric_index, Object metric_value)
    {
        synchronized (_samples)
        {
            // A binary search by timestamp is used only for the timestamp metric on a set known to
            // be sorted. It needs metric_value to be Comparable against the stored timestamps.
            if (metric_index == _timestamp_index && SortMode.SORTED.compareTo(getSortMode()) <= 0)
            {
                try
                {
                    Comparable<Object> key = (Comparable<Object>) metric_value;
                    int low = 0;
                    int high = _samples.size() - 1;

                    while (low <= high)
                    {
                        int mid = (low + high) >> 1;
                        Object mid_val = _samples.get(mid).getMetric(_timestamp_index);
                        int cmp = key.compareTo(mid_val);

                        if (cmp > 0)
                            low = mid + 1;
                        else if (cmp < 0)
                            high = mid - 1;
                        else
                        {
                            return mid;
                        }
                    }
                    // A miss in a sorted set returns -1 directly, without the linear scan.
                    return -1;
                }
                catch (RuntimeException ex)
                {
                    // Failed casts or comparisons are logged, and the method falls through to the
                    // linear scan.
                    Debug.log.out("MetricSet.findSampleIndex - sample ordering enforced, but an invalid entry was detected or requested",
                                  ex);
                }
            }

            // The linear scan returns the first sample whose metric matches.
            for (int i = 0; i < _samples.size(); ++i)
            {
                if (Utils.equal(metric_value, _samples.get(i).getMetric(metric_index)))
                {
                    return i;
                }
            }

            return -1;
        }
    }

    public int findIndexFor(Sample sample)
    {
        synchronized (_samples)
        {
            if (_timestamp_index < 0 || SortMode.SORTED.compareTo(getSortMode()) > 0)
            {
                // When there is no usable order, the search uses Sample.equals, which compares the
                // whole metric arrays.
                int ix = _samples.indexOf(sample);
                if (ix < 0)
                {
                    // Encodes "insert at end" the same way binarySearch does. For example, 5
                    // samples gives ~5 = -6.
                    ix = ~_samples.size();
                }
                return ix;
            }

            // This matches by timestamp only, so it can return the index of a different sample
            // that has the same timestamp.
            return Collections.binarySearch(_samples, sample, SampleComparator.getComparator(_timestamp_index));
        }
    }

    public int indexOf(Sample sample)
    {
        // Collapses any insertion-point encoding to a plain -1.
        return Math.max(findIndexFor(sample), -1);
    }

    /**
     * @return an unmodifiable list containing all the Samples in the set
     */
    public List<Sample> getSampleList()
    {
        synchronized (_samples)
        {
            if (_external_list == null)
            {
                // The snapshot is a copy, so a caller's list does not change when the set does; it
                // is reused until a mutation clears the cache.
                _external_list = Collections.unmodifiableList(new ArrayList<Sample>(_samples));
            }

            return _external_list;
        }
    }

    public ListIterator<Sample> getMutableIterator()
    {
        synchronized (_samples)
        {
            // The cache is cleared because the returned iterator can add or remove samples.
            _external_list = null;
            return _samples.listIterator();
        }
    }

    public ListIterator<Sample> getReversedMutableIterator()
    {
        synchronized (_samples)
        {
            _external_list = null;
            return _samples.listIterator(_samples.size());
        }
    }

    @Override
    public String toString()
    {
        StringBuilder string_builder = new StringBuilder();

        synchronized (_samples)
        {
            for (final Sample sample : _samples)
            {
                string_builder.append(sample.toString());
            }
        }

        return string_builder.toString();
    }

    public void removeAllSamples()
    {
        synchronized (_samples)
        {
            _samples.clear();

            // An empty cached snapshot already matches the cleared list, so it is kept.
            if (_external_list != null && !_external_list.isEmpty())
            {
                _external_list = null;
            }
        }
    }

    public void removeSample(Sample sample)
    {
        synchronized (_samples)
        {
            if (_samples.remove(sample))
            {
                _external_list = null;
            }
        }
    }

    /**
     * Add an interested party for notification of Sample additions.
     */
    public void addMetricSetListener(MetricSetListener listener)
    {
        // Null is rejected before locking so it never enters the listener array.
        if (listener == null)
            throw new NullPointerException();

        synchronized (_samples) // Synchronize with addSample
        {
            _listeners = ArrayUtils.addTo(_listeners, listener);
        }
    }

    /**
     * Remove an interested party for notification of Sample additions.
     */
    public void removeMetricSetListener(MetricSetListener listener)
    {
        synchronized (_samples) // Synchronize with addSample
        {
            switch (_listeners.length)
            {
            case 0:
                return;

            case 1:
                // Uses an identity comparison for a single listener and falls back to the shared
                // empty array.
                if (_listeners[0] == listener)
                    _listeners = NO_LISTENERS;
                return;

            default:
                _listeners = ArrayUtils.removeFrom(_listeners, listener);
                return;
            }
        }
    }

    public MetricSetListener[] getListeners()
    {
        synchronized (_samples) // Synchronize with addSample
        {
            // Callers get the shared empty constant or a clone, never the internal array.
            if (_listeners.length == 0)
                return NO_LISTENERS;
            else
                return _listeners.clone();
        }
    }

    public boolean hasListeners()
    {
        synchronized (_samples) // Synchronize with addSample
        {
            return (_listeners.length > 0);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Transient fields are not restored by deserialization, so _listeners would be null
        // without this. The other transient fields also come back empty: the window becomes 0
        // (unlimited) and the mode becomes null, which forces a rescan.
        _listeners = NO_LISTENERS;
    }

    public void expand(List<?> new_values)
    {
        synchronized (_samples)
        {
            // The size is checked before any sample changes, so a mismatch leaves every sample
            // untouched.
            if (new_values.size() != getNumberSamples())
            {
                throw new IllegalArgumentException("The number of new values is not the same as the"
                                                   + " number of samples in the metric set");
            }

            for (int ix = 0; ix < new_values.size(); ++ix)
            {
                // Value ix is appended as the new last metric of sample ix.
                _samples.get(ix).expand(new_values.get(ix));
            }
        }
    }

    public void trim(int index)
    {
        synchronized (_samples)
        {
            for (Sample sample : _samples)
            {
                // Every sample drops the metric at index, and later metrics shift down by one.
                sample.trim(index);
            }
        }
    }

    /**
     * Get the value of the sort mode for this metric set. If the timestamp
     * index isn't set, the set is treated as UNSORTED. An unknown mode is
     * determined by scanning the samples.
     * 
     * @return the current sort mode
     */
    private SortMode getSortMode()
    {
        if (_timestamp_index < 0)
        {
            return SortMode.UNSORTED;
        }

        synchronized (_samples)
        {
            // Null means the order is unknown, and it is resolved here once and cached.
            if (_sort_mode == null)
            {
                //
                // An empty set is trivially sorted.
                //
                if (_samples.isEmpty())
                {
                    _sort_mode = SortMode.SORTED;
                }
                else
                {
                    //
                    // We go through the _samples array, and ensure that no
                    // timestamp is smaller than the one preceding it.
                    //
                    try
                    {
                        Iterator<Sample> it = _samples.iterator();
                        // A timestamp that is not Comparable throws ClassCastException, which is
                        // caught below.
                        Comparable e1 = (Comparable) it.next().getMetric(_timestamp_index);

                        while (it.hasNext())
                        {
                            Comparable e2 = (Comparable) it.next().getMetric(_timestamp_index);

                            //
                            // As soon as we fail the predicate, we can stop
                            // running through the sample set.
                            //
                            if (e1.compareTo(e2) > 0)
                            {
                                _sort_mode = SortMode.UNSORTED;
                                return _sort_mode;
                            }
                            e1 = e2;
                        }

                        _sort_mode = SortMode.SORTED;
                    }
                    catch (RuntimeException ex)
                    {
                        //
                        // Values that cannot be compared mean the set is
                        // treated as unsorted.
                        //
                        _sort_mode = SortMode.UNSORTED;
                    }
                }
            }

            return _sort_mode;
        }
    }

    /**
     * This array is replaced, not edited, under the list lock.
     */
    private transient MetricSetListener[]	_listeners			= MetricSet.NO_LISTENERS;
    private final static MetricSetListener[]	NO_LISTENERS		= new MetricSetListener[0];

    private final int				_set_id;
    private final int				_timestamp_index;
    private final List<Sample>	_samples;
    /**
     * The window is copied in by MetricSetMap.putSet.
     */
    private transient int		_sample_window_size	= 0;
    private transient List<Sample>		_external_list		= null;
    /**
     * New sets start with ordering enforced.
     */
    private transient SortMode	_sort_mode			= SortMode.SORT_REQUIRED;

    private static final long	serialVersionUID	= 3998629994368766855L;
}
