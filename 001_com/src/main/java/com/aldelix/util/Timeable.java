package com.aldelix.util;

import com.dalvinia.util.Clock;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
 *
 *
 * INCONSISTENCE WARNING:
 * some of the methods here take a Clock argument, and some do not.
 */
public class Timeable extends Observable implements iTimeable, Serializable, Cloneable
{
	public Timeable (  )
	{ _lTimeStart = System.currentTimeMillis();
	  _lTimeStop = _lTimeStart;
	}

	public Timeable ( long lExpectedDuration )
	{ _lTimeStart = System.currentTimeMillis();
	  _lTimeStop = _lTimeStart;

	  _lExpectedDuration = lExpectedDuration;
	}

	public Object clone ( ) throws CloneNotSupportedException
	{ return super.clone();
	}

	public synchronized void start ( long time )
	{ start(time, Clock.CURRENT_TIME);
	}

	public synchronized void start ( long time, Clock clock )
	{
	  _bActive = true;
	  setClock(clock);
	  _lTimeStart = time;
	}

	public final long getStartTime ( )
	{ return getStartTime(Clock.CURRENT_TIME);
	}

	  public synchronized long getStartTime ( Clock timingclock )
	{
	  // Zero means unset and is returned without clock conversion.
	  if ( _lTimeStart == 0 )
	  { return 0;
	  }

	  return getClock().convertTo(_lTimeStart,timingclock);
	}

	@Deprecated
	public void setStartTime ( long time )
	{ setStartTime(time, Clock.CURRENT_TIME);
	}

	public synchronized void setStartTime ( long time, Clock clock )
	{
	  // A zero replacing a set time only prints a notice. The zero is still stored.
	  if ( time == 0 && _lTimeStart != 0 )
	  { new IllegalArgumentException ( "Notice: Starting time is zero." ).printStackTrace();
	  }
	  setClock(clock);
	  _lTimeStart = time;
	}

	public synchronized void stop ( )
	{ _bActive = false;
	  _lTimeStop = getClock().getTime();
	}

	public final long getStopTime ( )
	{ return getStopTime(Clock.CURRENT_TIME);
	}

	public synchronized long getStopTime ( Clock timingclock )
	{
	  if ( _lTimeStop == 0 )
	  { return 0;
	  }
	  return getClock().convertTo(_lTimeStop,timingclock);
	}

	@Deprecated
	public void setStopTime ( long time )
	{ setStopTime(time, Clock.CURRENT_TIME);
	}

	public synchronized void setStopTime ( long time, Clock clock )
	{
	  if ( time == 0 && _lTimeStop != 0 )
	  { new IllegalArgumentException ( "Notice: Stopping time is zero." ).printStackTrace();
	  }
	  setClock(clock);
	  _lTimeStop = time;
	}

	public void adjustStopTime(long offset)
	{
		adjustStopTime(offset, TimeUnit.MILLISECONDS);
	}

	private synchronized void adjustStopTime(long amount, TimeUnit unit)
	{
		// The amount is converted from the given unit into the clock's units before being added.
		_lTimeStop += getClock().units.convert(amount, unit);
	}

	public void setPlannedDuration ( long duration )
	{ _lExpectedDuration = duration;
	}

	public long getPlannedDuration ( )
	{ return _lExpectedDuration;
	}

	public boolean isActive ( )
	{ return _bActive;
	}

	public synchronized long getElapsedTime ( ) // time in milliseconds, from beginning of operation
	{
	  Clock clock = getClock();
	  // Elapsed time is measured in clock units and then converted to milliseconds.
	  long elapsed = clock.getTime()-_lTimeStart;
	  return clock.units.toMillis(elapsed);
	}

	/**
	 * Returns the percent complete based on the planned duration and the elapsed time
	 */
	protected int getPercentageDone ( )
	{
	  long lCurrentDuration = getElapsedTime();
	  // Example: 1500 ms elapsed of 6000 planned gives 25. With a planned duration of zero the
	  // float division gives Infinity, or NaN when nothing has elapsed.
	  return (int)((float)(lCurrentDuration*100.0)/getPlannedDuration());
	}

	/**
	 *
	 * @return true if the elapsed time has exceeded the planned duration
	 */
	protected boolean isDone ( )
	{ return getElapsedTime() > getPlannedDuration();
	}

	/**
	 * Subclasses may override this. Returning null makes getDuration fall back to the measured
	 * duration.
	 */
	protected Long predictDuration ( )
	{
	  return null;
	}

	public final boolean durationIsPredicted ( )
	{
	  return predictDuration() != null;
	}

	/**
	 * Returns the duration of the Timeable object.
	 * If a duration is predicted, that prediction is returned.
	 * @return the duration if the duration has been stopped, the time elapsed so far if active
	 */
	public final long getDuration()
	{
		return getDuration(TimeUnit.MILLISECONDS);
	}

	private long getDuration(TimeUnit unit)
	{
		Long predicted_duration = predictDuration();
		// A prediction is returned as is, without unit conversion, so it is taken as milliseconds.
		if (predicted_duration != null)
			return predicted_duration;

		return getBaselineDuration(unit);
	}

	public synchronized long getBaselineDuration(TimeUnit unit)
	{
		Clock clock = getClock();
		long since;
		// While active, the duration runs up to now; once stopped, it runs up to the stop time.
		if (_bActive)
			since = clock.getTime();
		else
			since = _lTimeStop;
		return unit.convert(since - _lTimeStart, clock.units);
	}

	  public String getDurationString ( )
	  { return DateUtil.toString(getDuration());
	  }

	  /** Accessor method for the interval field.
	   * This field is used to indicate at what intervals successive items are sampled at. */
	  @Deprecated
	public long getInterval ( )
	{ return _lInterval;
	}

	  /** Modifier method for the interval field.
	   * This field is used to indicate at what intervals successive items are sampled at. */
	  @Deprecated
	  public void setInterval ( long interval )
	{ _lInterval = interval;
	}

	public synchronized Clock getClock()
	{
		if (_clock == null)
			_clock = Clock.CURRENT_TIME;
		return _clock;
	}

	protected synchronized void setClock(Clock newclock)
	{
		// Both times must be converted while the old clock is still set, because the getters
		// convert from getClock(). Assigning _clock first would skip the conversion.
		_lTimeStart = getStartTime(newclock);
		_lTimeStop = getStopTime(newclock);
		_clock = newclock;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// _clock is transient, so times are written in CURRENT_TIME units. That matches the
		// default getClock() returns after reading.
		setClock(Clock.CURRENT_TIME);
		out.defaultWriteObject();
	}

	private static final long serialVersionUID = 6944959921272500124L;

	private long _lTimeStart = 0;
	private long _lTimeStop = 0;
	private long _lInterval = 0;
	private long _lExpectedDuration = 0;
	private volatile boolean _bActive = false;
	private transient Clock _clock;
}
