package com.aldelix.util;

import java.io.Serializable;
import java.util.Observable;

/**
 * Class that can keep track of its life time.
 */
public class Timeable extends Observable implements iTimeable, Serializable, Cloneable
{
	/**
	 * Must stay fixed so instances serialized earlier can still be read back.
	 */
	static final long serialVersionUID = 6944959921272500124L;

	/**
	* Initializes instance and starts begin and end times to current system time.
	*/
	public Timeable()
	{
		// Start and stop begin equal, so getDuration is 0 until start or stop is called.
		_lTimeStart  = System.currentTimeMillis();
		_lTimeStop   = _lTimeStart;
	}

	/**
	 * Initializes instance and starts times and expected duration in msec to a value
	 */
    public Timeable( long expected_duration ) {
    	_lTimeStart  = System.currentTimeMillis();
    	_lTimeStop   = _lTimeStart;
    	_lExpectedDuration = expected_duration;
    }

    /**
    * Make a shallow copy of the object.
    * @return the shallow copy of the Object
    */
	@Override
	public Object clone() throws CloneNotSupportedException	{
		return super.clone();
	}

	/**
	 * Marks this object active and sets its start time to the given value.
	 * @see com.aldelix.util.iTimeable#start(long)
	 */
	@Override
	public synchronized void start(long time_value) {
		_bActive	= true;
		_lTimeStart = time_value;
	}
	
	/**
	 * Mark stop time
	 */
	@Override
	public synchronized void stop()	{
		_bActive = false;

		// The stop time always comes from the current clock, never from a caller-supplied value.
		_lTimeStop  = System.currentTimeMillis();	
	}

	/**
	 * Set total duration time in msec. This is expected or it could come directly from the results of getDuration()
	 * @param expected_duration
	 * @see com.aldelix.util.iTimeable#setExpectedDuration(long)
	 */
    @Override
    public void setExpectedDuration( long expected_duration ) {
        _lExpectedDuration = expected_duration;
    }

	/**
	 * Returns expected duration of timing in msecs.
	 * 
	 * @see Timeable#getDuration()
	 */
    @Override
    public long getExpectedDuration() {
      return _lExpectedDuration;
    }

	/**
	 * Check if object is currently marking an event (timing process).
	 * @see com.aldelix.util.iTimeable#isActive()
	 */
	@Override
	public boolean isActive() {
		return _bActive;
	}

	/**
	 * @see com.aldelix.util.iTimeable#getStartTime()
	 */
	@Override
	public long getStartTime() {
		return _lTimeStart;
	}

	/**
	 * @see com.aldelix.util.iTimeable#getStopTime()
	 */
	@Override
	public synchronized long getStopTime() {
		return _lTimeStop;   
	}

	/**
	 * Set starting time
	 * @param start_time
	 */
	public void setStartTime(long start_time) {
            // A zero start only prints a notice stack trace; the value is still assigned.
            if (start_time == 0 && _lTimeStart != 0) //warning if prev time assigned
              (new IllegalArgumentException("Notice: Starting time is zero.")).printStackTrace();
		
		_lTimeStart = start_time;
	}

	/**
	 * Set stopping time
	 * @param stop_time
	 */
	public void setStopTime(long stop_time) {
            if (stop_time == 0 && _lTimeStop != 0)
                (new IllegalArgumentException("Notice: Stopping time is zero.")).printStackTrace();
		_lTimeStop = stop_time;
	}

	public synchronized void adjustStopTime(long adj_stop_time) {
		_lTimeStop += adj_stop_time;
	}

	/**
	 * Return duration of time in msecs
	 * @see com.aldelix.util.iTimeable#getDuration()
	 */
	@Override
	public long getDuration() {
		// While active, the duration grows with the clock; after stop it is fixed at stop minus
		// start.
		if (_bActive)
			return System.currentTimeMillis()- _lTimeStart;
		else
			return _lTimeStop- _lTimeStart;
	}

	/**
	 * Return duration of time as formatted string
	 * @see com.aldelix.util.iTimeable#getDuration()
	 */
	@Override
	public String getDurationString()
	{
		if (_bActive)
			return DateUtil.toString( System.currentTimeMillis()- _lTimeStart);
		else
			return DateUtil.toString(_lTimeStop- _lTimeStart);
	}

	/**
	 * Returns the amount of time lapsed in ms
	 */
	@Override
	public long getElapsedTime() {
		// Ignores stop and the active flag, so the value keeps growing after stop.
		return	System.currentTimeMillis()- getStartTime();
	}

	/**
	 * Returns percentage completion based on the elapsed time and _lExpectedDuration.
	 */
	@Override
	public int getPercentageDone() {
		// Not capped at 100: 30 s elapsed of 120 s expected gives 25, and 240 s gives 200. With an
		// expected duration of 0, the float division yields infinity, cast to Integer.MAX_VALUE,
		// or NaN cast to 0 when no time has elapsed.
		return	(int)( (float)((System.currentTimeMillis()- getStartTime())*100.0)/ getExpectedDuration() );
	}

	/**
	 * Determine if done by comparing elapsed time and expected duration
	 */
	@Override
	public boolean isDone()	{
		// Strictly greater, so with the default expected duration of 0 this becomes true once a
		// millisecond has passed since start.
		return	System.currentTimeMillis()- getStartTime() > getExpectedDuration();
	}

        @Override
        public long getInterval() { return _lInterval; }

        @Override
        public void setInterval(long lInterval) { this._lInterval = lInterval; }

////////////////////////////////////////////// Privates //////////////////////////
	private long _lTimeStart = 0;
	private long _lTimeStop  = 0;
        private long _lInterval = 0;
        private long _lExpectedDuration = 0;
	
	private volatile boolean _bActive = false;
}
