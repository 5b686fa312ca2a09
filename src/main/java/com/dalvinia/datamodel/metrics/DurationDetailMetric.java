package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/**
 * Describes the [start time, duration] corresponding to each event while a test is
 * executing (while active) for a particular context (ex., HTTP transaction). Where a
 * context is defined by the the instance to which this DurationDetailMetric is
 * associated.
 */
public class DurationDetailMetric implements Serializable {

    /**
     * The arrays are kept by reference as parallel pairs, so entry i of each belongs together.
     * Unequal lengths are rejected.
     */
    public DurationDetailMetric(int[] time, int[] duration) {
        if (time.length != duration.length) {
            throw new IllegalArgumentException("The time and duration arrays must have equal lengths.");
        }

        _time = time;
        _duration = duration;
    }

    /**
     * Return the number of [time, duration] pairs.
     */
    public int getNumberDetails() {
        return _time.length;
    }

    /**
     * Return the time associated with the given index.
     */
    public int getTimestamp(int index) {
        return _time[index];
    }

    /**
     * Return the duration associated with the given time index.
     */
    public int getDuration(int index) {
        return _duration[index];
    }

    /**
     * Helper method to support convenient lookup of the maximum duration.
     */
    public int getMaximumDuration() {
        // Starting at 0 means no details, or only negative durations, give 0. For example, {120,
        // 40, 300} gives 300.
        int max = 0;
        for (int duration : _duration) {
            if (duration > max) {
                max = duration;
            }
        }

        return max;
    }
    public int[] _time;
    public int[] _duration;
    /**
     * The serial version ID required by Serializable.
     */
    static final long serialVersionUID = 4647613154045804978L;
}
