/*
 * Pairs a timestamp with a duration and orders holders by timestamp alone, so holders with equal
 * timestamps compare as equal whatever their durations.
 */
package com.dalvinia.datamodel.metrics.merging;

class DurationHolder implements Comparable
{
    DurationHolder(int timestamp, int duration)
    {
        _timestamp = timestamp;
        _duration = duration;
    }

    @Override
    public int compareTo(Object o)
    {
        // The raw Comparable means any argument of another type fails this cast.
        DurationHolder other = (DurationHolder)o;

        if (_timestamp < other._timestamp)
        {
            return -1;
        }
        else if (_timestamp == other._timestamp)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }

    public int _timestamp;
    public int _duration;
}
