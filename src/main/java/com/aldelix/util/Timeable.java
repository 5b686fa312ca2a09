package com.aldelix.util;

import com.dalvinia.util.Clock;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
	 * This class allows the sub classes to determine their duration in
	 * milliseconds. A time object must call start() to initialize its
	 * start time and stop() to mark the ending point. The actual duration
	 * is then simply  the getStopTime() - getStartTime(). Subclasses can,
	 * optionally, predict the duration.
	 * 
	 */
public class Timeable extends Observable 
		implements iTimeable, Serializable, Cloneable {
	
	private static final long serialVersionUID = 6944959921272500124L;

	/**
	 * Creates a Time object which is ready for stop/start.
	 */
	public Timeable() {
	
		// A new object has equal start and stop times, so its baseline duration is zero until it
		// is started or stopped.
		_lTimeStart = System.currentTimeMillis();
		_lTimeStop = _lTimeStart;
	}
	
	
	/**
	 * @param lExpectedDuration object's duration in milliseconds. Often it
	 *                          makes sense to use the default no-arg
	 *                          constructor.
	 */
	public Timeable(long lExpectedDuration) {
	
		_lTimeStart = System.currentTimeMillis();
		_lTimeStop = _lTimeStart;
		_lExpectedDuration = lExpectedDuration;
	}
	
	
	/**
	 * Clones the Timeable.
	 *
	 * @return an exact clone of this Timeable object.
	 */
	public Object clone() throws CloneNotSupportedException {
		
		return super.clone();
	}
	
	
	/**
	 * Initializes the time series start time property
	 */
	public synchronized void start(final long time) {
		
		start(time, Clock.CURRENT_TIME);
	}
	
	
	/**
	 * The clock is switched before the start time is stored, so time is taken in the new clock's
	 * terms. The old stop time is converted into that clock.
	 */
	public synchronized void start(final long time, final Clock clock) {
		
		_bActive = true;
		setClock(clock);
		_lTimeStart = time;
	}
	
	
	/**
	 * Marks the amount of time expended so far as the final duration
	 */
	public synchronized void stop() {
		
		_bActive = false;
		// The stop time is read from the current clock, so it is in that clock's units.
		_lTimeStop = getClock().getTime();
		
	}
	
	
	/**
	 * Sets the planned (expected) duration of this object.
	 *
	 * @param l    the planned duration of this object, in milliseconds.
	 */
	public void setPlannedDuration(long l) {
		
		_lExpectedDuration = l;
	}
	
	
	/**
	 * @return the planned (expected) duration, in milliseconds.
	 */
	public long getPlannedDuration() {
		
		return _lExpectedDuration;
	}
	
	
	/**
	 * is this time-span active?
	 *
	 * @return TRUE if so
	 */
	public boolean isActive() {
		
		return _bActive;
	}
	
	
	/**
	 * @return elapsed time in milliseconds.
	 */
	public synchronized long getElapsedTime() {
		
		final Clock clock = getClock();
		long duration = clock.getTime() - _lTimeStart;
		// The difference is in the clock's own units and is converted to milliseconds here. It is
		// measured against the clock's current time even after stop().
		return clock.units.toMillis(duration);
	}
	
	
	/**
	 * Used for feedback purposes.
	 *
	 * @return percentage done on this job
	 */
	protected int getPercentageDone() {
		
		long lCurrentDuration = getElapsedTime();
		// This is float division. 1500 ms elapsed of a 3000 ms plan gives 50, and results above
		// 100 appear once the plan is exceeded. A zero planned duration yields Integer.MAX_VALUE,
		// or 0 when nothing has elapsed.
		return ((int) ((float) (lCurrentDuration * 100.0) / getPlannedDuration()));
	}
	
	
	/**
	 * @return true if the job is done running.
	 */
	protected boolean isDone() {
		
		// The comparison is strict, so reaching exactly the planned duration does not yet count as
		// done.
		if (getElapsedTime() > getPlannedDuration())
			return true;
		return false;
	}

	
	/**
	 * Subclasses may override this method to supply a predicted duration.
	 *
	 * @return predicted duration in milliseconds, or null if the duration
	 *         is not predicted.
	 */
	protected Long predictDuration() { return null; }
	
	
	/**
	 * used to ascertain whether the duration is predicted, or calculated
	 *
	 * @return TRUE iff.
	 */
	public final boolean durationIsPredicted() {
		
		// The answer depends only on whether the override returns a value, so any work done in
		// predictDuration() runs here too.
		if (predictDuration() != null) return true;
		return false;
	}
	
	
	/**
	 * Derive the duration of this object. If the caller must sense if
	 * the duration is predicted, it should call durationIsPredicted().
	 *
	 * @return duration in milleseconds
	 */
	public final long getDuration() {
		
		return getDuration(TimeUnit.MILLISECONDS);
	}
	
	
	/**
	 * Derive the duration of this object: the predicted duration if there is
	 * one, otherwise the baseline duration.
	 *
	 * @param unit the duration will be expressed in this unit
	 * @return duration in the given unit
	 */
	private long getDuration(TimeUnit unit) {
		
		Long predicted_duration = predictDuration();
		// A predicted value takes priority over the measured start and stop times.
		if (predicted_duration != null)
			return predicted_duration;
		return getBaselineDuration(unit);
	}
	
	
	/**
	 * use when the actual duration of the Time series is desired, as opposed
	 * to prediction. While active, this is measured up to the current time of
	 * the clock; otherwise up to the stop time.
	 *
	 * @param unit the duration will be expressed in this unit
	 * @return duration in the given unit
	 */
	public synchronized long getBaselineDuration(TimeUnit unit) {
		
		final Clock clock = getClock();
		long now;
		// While active, the span runs to the clock's current time. Once stopped, it ends at the
		// stored stop time.
		if (_bActive)
			now = clock.getTime();
		else
			now = _lTimeStop;
		
		return unit.convert(now - _lTimeStart, clock.units);
	}
	
	
	/**
	 * @return human readable duration
	 */
	public String getDurationString() {
		
		return DateUtil.toString(getDuration());
	}
	
	
	/**
	 * Gets the Series' start time.
	 *
	 * @return the start time in current-time terms, or zero if it is zero.
	 */
	public final long getStartTime() {
		
		return getStartTime(Clock.CURRENT_TIME);
	}
	
	
	public synchronized long getStartTime(final Clock timingclock) {
		
		// Zero means unset and is returned as is rather than converted into another clock.
		if (_lTimeStart == 0) return 0;
		return getClock().convertTo(_lTimeStart, timingclock);
	}
	
	
	/**
	 * Sets the start time.
	 *
	 * @param time start time, in milliseconds.
	 * @deprecated use the one that passes a timing clock as well. This will be
	 * taken to be <i>current time</i>.
	 */
	public void setStartTime(final long time) {
		
		setStartTime(time, Clock.CURRENT_TIME);
	}

	
	/**
	 * Sets the start time.
	 *
	 * @param time  start time, in milliseconds.
	 * @param clock the clock in which the supplied parameters are expressed
	 */
	public synchronized void setStartTime(final long time, final Clock clock) {
		
		// The exception is only printed as a notice, not thrown, and the zero is still stored.
		if (time == 0 && _lTimeStart != 0)
			new IllegalArgumentException("Notice: Starting time is zero.").printStackTrace();
		
		// The clock is switched before the time is stored, so the supplied time is taken in that
		// clock's terms.
		setClock(clock);
		_lTimeStart = time;
	}
	
	
	/**
	 * The final completion time for the operation.
	 *
	 * @return the stop time in current-time terms, or zero if it is zero.
	 */
	public final long getStopTime() {
		
		return getStopTime(Clock.CURRENT_TIME);
	}
	
	
	public synchronized long getStopTime(final Clock timingclock) {
		
		// Zero means unset and is returned without conversion.
		if (_lTimeStop == 0) return 0;
		return getClock().convertTo(_lTimeStop, timingclock);
	}

	
	/**
	 * Sets the millisecond position of the moment the operation finished.
	 * A notice is printed if this value is being set to zero and it had a
	 * non-zero previous setting.
	 *
	 * @param time stop time, in milliseconds
	 * @deprecated use the one that passes a timing clock as well. This will be
	 * taken to be <i>current time</i>.
	 */
	public void setStopTime(final long time) {
		
		setStopTime(time, Clock.CURRENT_TIME);
	}


	public synchronized void setStopTime(final long time, final Clock clock) {
		
		// The exception is only printed as a notice, not thrown, and the zero is still stored.
		if (time == 0 && _lTimeStop != 0)
			new IllegalArgumentException("Notice: Stopping time is zero.").printStackTrace();
		
		setClock(clock);
		_lTimeStop = time;
		
	}
	
	
	/**
	 * Signal a change to our ending/current time. This is done
	 * under the object's lock.
	 */
	public void adjustStopTime(final long loverage) {
		
		adjustStopTime(loverage, TimeUnit.MILLISECONDS);
	}
	
	private synchronized void adjustStopTime(final long loverage, final TimeUnit unit) {
		
		// The adjustment is converted from the given unit into the clock's units before being
		// added. For a clock counting microseconds, 5 ms adds 5000.
		_lTimeStop += getClock().units.convert(loverage, unit);
	}
	
	
	/**
	 * If the length of the time span (not in clock ticks or samples, but
	 * in actual elapsed clock-time) cannot be exactly determined, but just
	 * interpolated, set the interval at which self interpolation will be done.
	 * In this case "interpolation" means traversing the time domain without
	 * changing the value at each step.
	 *
	 * @param l interval in milliseconds.
	 * @deprecated
	 */
	public void setInterval(final long l) {
		
		_lInterval = l;
	}
	
	
	/**
	 * If the length of the time span (not in clock ticks or samples, but
	 * in actual elapsed clock-time) cannot be exactly determined, but just
	 * interpolated, or predicted, get the interval at which self interpolation
	 * or prediction will be done.
	 *
	 * @return interval in milliseconds (NOT correcting for Units).
	 * Default is 0.
	 * @deprecated
	 */
	public long getInterval() {
		
		return _lInterval;
	}
	
	
	/**
	 * @return this source's timing clock; defaults to current time
	 */
	public synchronized Clock getClock() {
		
		// A null clock, as after deserialization since the field is transient, falls back to
		// current time.
		if (_clock == null)
			_clock = Clock.CURRENT_TIME;
		return _clock;
	}
	
	protected synchronized void setClock(Clock newclock) {
		
		// convert the stored times into the new clock before switching to it
		_lTimeStart = getStartTime(newclock);
		_lTimeStop = getStopTime(newclock);
		// This is assigned last because the two conversions above read the old clock through
		// getClock(). Switching first would leave the times unconverted.
		_clock = newclock;
	}
	
	
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		
		// The clock is transient and comes back null, which getClock() reads as current time.
		// Converting the times first keeps them consistent with that clock after reading.
		setClock(Clock.CURRENT_TIME);
		out.defaultWriteObject();
	}
	
	// member data ===================
	/**
	 * When this sample was retrieved.
	 */
	private long _lTimeStart = 0;

	private long _lTimeStop = 0;
	
	private long _lInterval = 0; // DEPRECATED
	
	private long _lExpectedDuration = 0;
	
	/**
	 * This is volatile because isActive() reads it without taking the lock.
	 */
	private volatile boolean _bActive = false;
	
	private transient Clock _clock;

}
