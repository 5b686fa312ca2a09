/*
 * Counts events into consecutive time buckets of _period milliseconds, measured from a reference
 * time, in a counter list that grows on demand. countEvent turns a time into a bucket index with
 * getEventIndex, then adds to that bucket through getEventCount and setEventCount.
 */
package com.dalvinia.util.usage;

import com.aldelix.util.DateUtil;

import java.util.ArrayList;

public class EventMap
{
	 public EventMap(long period, long ref_time, int max)
	 {
		 _period = period;
		 _ref_time = ref_time;
		 _max = max;
	 }
	 
	 public void countEvent(long time)
	 {
		 countEvent(time, 1);			 
	 }
	 
	 public void countEvent(long time, int events)
	 {				 
		int time_index = getEventIndex(time);
		 if (time_index == -1) return;
		 if (time_index < 0)
		 {
			System.out.println( "illegal time index detected for time "+DateUtil.toTimeDateString(time) + 
					". Events ignored: " + events
					);	 
			return;
		 }
		 int i = getEventCount(time_index) + events;
		 setEventCount(time_index, i);			 
	 }
	 
	 protected int getEventIndex(long time)
	 {
		// Math.abs ignores direction, so times one day before and one day after _ref_time land in
		// the same bucket; with PERIOD_DAY, a time 36 hours away gives index 1.
		long t = Math.abs(_ref_time - time);
		int time_index = (int)(t / _period);
		// Index _max itself is accepted, allowing _max + 1 buckets; any time farther away returns
		// -1 and its events are dropped.
		if (time_index > _max) return -1;
		return time_index;

	 }
	
	public int getEventListSize()
	{
		return _counters.size();
	}
	
	public int getEventCount(int index)
	{
		Integer i = null;
		try
		{
			i = (Integer)_counters.get(index);
		}
		catch (Exception e)
		{
			// this is returned if the index addresses a non-initialized counter
			
		}
		if (i == null) return 0;
		return i.intValue();
	}
	
	
	private void setEventCount(int index, int i)
	{
		// Pads with zero counters up to index so that set always finds the slot; for example, size
		// 2 and index 4 adds slots 2, 3 and 4.
		for (int e = _counters.size(); e <= index; e++)
		{
			_counters.add(e, Integer.valueOf(0));
		}
		_counters.set(index, i);		 
	}

	private ArrayList _counters = new ArrayList();

	public static final long PERIOD_DAY = 24 * 60 * 60 * 1000;

	public static final long PERIOD_WEEK = 24 * 60 * 60 * 1000 * 7;
	
	/**
	 * The long literal keeps the product in long arithmetic, because 30 days in milliseconds
	 * exceeds the int range, while the week value still fits.
	 */
	public static final long PERIOD_MONTH = 24L * 60 * 60 * 1000 * 30;

	private long _period;	 
	private long _ref_time;	 
	private long _max;
}
