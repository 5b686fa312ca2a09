/*
 * Buckets event counts into numbered fixed-length periods, each counted by its distance from a
 * reference time. countEvent turns a timestamp into a period index with getEventIndex and adds to
 * that slot. setEventCount grows the backing list with zeros so that every index up to the highest
 * one written exists. getEventCount answers for any index and yields 0 for slots never filled.
 */
package com.dalvinia.util.usage;

import com.aldelix.util.DateUtil;

import java.util.ArrayList;

public class EventMap
{

    //------------------------------------------------------------------------
    
    public EventMap ( long period, long ref_time, int max )
    {
        _period = period;
        _ref_time = ref_time;
        _max = max;
    }

    //------------------------------------------------------------------------
    
    public void countEvent ( long time )
    {
        countEvent ( time, 1 );
    }

    //------------------------------------------------------------------------
    
    public void countEvent ( long time, int events )
    {
        // With PERIOD_DAY and a reference at midnight, an event 36 hours later gives 129600000 /
        // 86400000 = 1, so it lands in slot 1.
        int time_index = getEventIndex ( time );
        if ( time_index == -1) // out of range, do nothing
        {
            return;
        }
        else if ( time_index < 0 )
        {
            System.out.println( "illegal time index detected for time " + DateUtil.toTimeDateString( time ) + ". Events ignored: " + events );
            return;
        }
        int event_count = getEventCount ( time_index ) + events;
        setEventCount ( time_index, event_count );
        return;
    }

    //------------------------------------------------------------------------

    protected int getEventIndex ( long time )    
    {
        // The index is the number of whole periods between time and the reference time
        long temp = time - _ref_time;         // in ms
        // An event 36 hours before the reference also lands in slot 1, so past and future times
        // share the same slots.
        if ( temp < 0 ) { temp *= -1; }       // treat both (_ref_time - time) and (time-_ref_time) equally
        temp /= _period;                      // Interval number (j)
        // An index equal to _max is still accepted, so the usable slots run from 0 to _max, which
        // is _max + 1 slots.
        if ( (int) temp > _max )              // out of range
        {
            return -1;
        }

        return (int) temp;
    }

    //------------------------------------------------------------------------

    public int getEventListSize ()
    {
        return _counters.size ();
    }

    //------------------------------------------------------------------------

    @SuppressWarnings("boxing")
    public int getEventCount ( int time_index )
    {
        Integer ti = null;
        try
        {
            // An index at or beyond the list size throws IndexOutOfBoundsException here; the
            // exception is swallowed, so the count reads as 0.
            ti = (Integer) _counters.get ( time_index );
        }
        catch ( Exception e )
        {
        }

        if ( ti == null )
        {
            return 0;
        }
        else
        {
            return ti;
        }
    }

    //------------------------------------------------------------------------

    @SuppressWarnings("boxing")
    private void setEventCount ( int time_index, int event_count )
    {
        int i = _counters.size ();
        // Pads the list with zeros first: with size 2 and index 5, slots 2 through 5 are added
        // before the set.
        while ( i <= time_index )
        {
            _counters.add ( i, 0 );
            i++;
        }

        _counters.set ( time_index, event_count );

    }

    //------------------------------------------------------------------------

    private long _period;
    private long _ref_time;
    private long _max;

    /**
     * Holds Integer counts; its size is one past the highest index ever written, not the number of
     * events.
     */
    private ArrayList _counters = new ArrayList ();

    // Known constants
    public final static long PERIOD_DAY   = 24L*3600*1000;
    public final static long PERIOD_WEEK  = 7L*24*3600*1000;
    /**
     * A month is taken as a flat 30 days.
     */
    public final static long PERIOD_MONTH = 30L*24*3600*1000;

}

//############################################################################
