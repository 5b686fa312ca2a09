package com.dalvinia.monitoring.unix;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.monitoring.CounterUpdateEvent;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Samples raw counters from the stat sources into a buffer and keeps the previous sample, so
 * counters that report differences or rates can compute them.
 */
public final class LinuxPerformanceMonitorImp extends SystemPerformanceMonitorImp
{
	LinuxPerformanceMonitorImp(CounterParserNode<LinuxStatSource> parsers,
			ThreadGroup threads, IoDecoderCache cache)
	{
		super("Linux Performance Data Collector ", COUNTERS, threads);

		// The non-short-circuit | checks both arguments; either one being null rejects
		// construction.
		if (parsers == null | cache == null)
			throw new NullPointerException();

		_sources = parsers;
		_io_cache = cache;						
	}
	
	@Override
	protected void submitPerformanceDataEvent(CounterUpdateEvent event)
	{
		// The event is only stored here; performUpdate fires it after leaving the counter lock.
		_event = event;
	}

	@Override
	protected boolean requiresBackgroundOperation()
	{
		// In test mode no background operation is requested, so samples are taken only on explicit
		// calls.
		return super.requiresBackgroundOperation() & !_test_mode;
	}

	@Override
	protected void prepareCounter(DataCounter ctr)
			throws PerformanceMonitorException
	{
		if (ctr instanceof LinuxDataCounterConverter)
		{
			final LinuxDataCounterConverter ldcc = (LinuxDataCounterConverter)ctr;
			
			Set<LinuxRawCounter> required = EnumSet.noneOf(LinuxRawCounter.class);			
			ldcc.addRequiredCounters(required);
			// Any counters still in the set after activation are ones no source could activate.
			// The counter list is refreshed before the failure is reported.
			_sources.activateCounters(required);
			if (!required.isEmpty())
			{
				handleCounterListUpdate();
				throw new PerformanceMonitorException(
					"Counter " + ctr._counterid + " requires unactivated types "
							+ required);
			}			
		}
		super.prepareCounter(ctr);
	}

	/**
	 * Collects the raw counter values and, once a previous sample exists, lets the base class
	 * compute the counter values. This method MUST be called only while the counter imp lock is held
	 * <p>
	 * Note that we must maintain a buffer with last raw counter samples in order to provide correct delta
	 * values for counters that represent deltas or average rates.
	 */
	@Override
	public void collectDataIntoBuffer()
	{
		synchronized (_io_cache)
		{
			if (!collectRawData())
				return;
			

			// When performance monitor starts, values of all counters relevant to dynamic counter/delta
			// counter behavior are obtained. Consequently, we must wait until the second time the Linux
			// perf mon runs until we can call super() and perform delta operations correctly
			if (_previous_values != null)
			{
				// The base class reaches getValueFromCounter, which reads _previous_values. It may
				// run only once a previous sample exists, so the first run just records a
				// baseline.
				super.collectDataIntoBuffer();				
			}
			else
				_previous_values = LongBuffer.allocate(_fresh_values.remaining());

			// The current sample becomes the baseline for the next difference.
			saveCurrentFreshValues();
		}
	}
	
	@Override
	protected void close() throws PerformanceMonitorException
	{
		_data_collector.stop();		
		super.close();
	}
	

	@Override
	public final void performUpdate()
	{
		CounterUpdateEvent event;
		// Collection and taking the pending event happen under the lock; the event fires outside
		// it, so listeners never run while the lock is held.
		synchronized (getCounterLock())
		{
			collectDataIntoBuffer();
			event = _event;
			_event = null;
		}

		if (event != null)
			event.fire();
	}
	

	private boolean collectRawData()
	{
		if (_fresh_values == null)
			_fresh_values = LongBuffer.allocate(_sources.numberOfActiveCounters());
		else
		{
			// Values that are not yet stale are reused
			if (!_test_mode & _nanotime_index >= 0
					&& _fresh_values.limit() > _nanotime_index
					&& System.nanoTime() - _fresh_values.get(_nanotime_index) < _stale_value_delay_ns)
			{
				return true;
			}

			_fresh_values.clear();
		}
		
		while(_fresh_values.hasRemaining()) _fresh_values.put(0);
		_fresh_values.rewind();
		
		for(LinuxStatSource source : _sources._elements)
		{
			try
			{
				source.storeCounterValues(_fresh_values);
			}
			catch (PerformanceMonitorException pme)
			{
				submitCounterFailureEvent(pme);
				_fresh_values.limit(0); // indicates that the last update must be skipped
				return false;
			}
		}
		// Position returns to 0 and the limit becomes the number of values written.
		_fresh_values.flip();

		if (DEBUG_RAW_COUNTER_COLLECT)
			Debug.log.out("LinuxPerformanceMonitor: raw counter values="
					+ _fresh_values);		

		return true;
	}
	
	private void saveCurrentFreshValues()
	{
		// put requires _previous_values to have room for every fresh value. Both buffers are reset
		// together in handleCounterListUpdate. put moves _fresh_values to its limit, and the
		// second flip rewinds it with the same limit.
		_previous_values.put(_fresh_values).flip();
		_fresh_values.flip();
	}
	
	/**
	 * Obtains a last data value from requested raw counter, or returns null if the counter has not been
	 * activated
	 * 
	 * @param lrc
	 *            the raw counter value source that provides the value
	 * @return the requested raw counter value, or null if the counter has not been activated.
	 */
	public Long getLastValueFromRawCounter(LinuxRawCounter lrc)
	{
		synchronized(getCounterLock())
		{
			// Null until a second sample has been taken, and again after every counter list
			// change.
			if (_previous_values == null)
				return null;
			
			final int index = _sources.activeIndexOfCounter(lrc);
			if (index < 0)
				return null;
			
			return _previous_values.get(index);
		}
	}
	
	/**
	 * This method is intended for use by {@link LinuxDataCounterConverter} children
	 * 
	 * @param index
	 *            index of the connector counter in the value buffer
	 * @return the per-second or direct data counter value, depending on the behavior pattern
	 */
	long getValueFromCounter(int index)
	{
		long value = _fresh_values.get(index);
		final CounterBehavior behavior = _behavior_list.get(index);
		
		if (behavior.useDifference())
		{
			value -= _previous_values.get(index);
			// Example with a 32-bit mask 0xFFFFFFFF: previous 4294967290, fresh 5 gives
			// -4294967285, and masking yields 11.
			if (value < 0) // Try to correct for counter wraparound
				value &= behavior.getMaxValueMask();					
		}

		return value;
	}
	
	public void setTestMode(boolean testmode)
	{
		synchronized(getCounterLock())
		{
			if (testmode == _test_mode)
				return;
			_test_mode = testmode;

			// Changing test mode discards both sample buffers, so deltas restart from a new
			// baseline.
			handleCounterListUpdate();
		}
	}
	
	private void activateRequiredParsers()
	{
		// When updating counter list here &
		// elsewhere, be sure to get the LinuxPerformanceMonitor.getLastValueFromRawCounter
		// method synchronized over the collection buffer
		Set<LinuxRawCounter> required_counters = EnumSet.of(LinuxRawCounter.NanoTime);
		
		for (DataCounter ctr : _counters)
		{
			if (ctr instanceof LinuxDataCounterConverter)
			{
				((LinuxDataCounterConverter)ctr).addRequiredCounters(required_counters);
			}
		}
		_sources.activateCounters(required_counters);
	}
	
	@Override
	protected int refreshDependantCounterConfiguration()
	{
		activateRequiredParsers();
		return super.refreshDependantCounterConfiguration();
	}
	

	@Override
	protected void handleCounterListUpdate()
	{
		// ... order of these operations is important!
		_fresh_values = null;
		// The buffers are dropped before the base update so that no old-sized buffer survives into
		// the new counter layout.
		_previous_values = null;	
		super.handleCounterListUpdate();
		
		// ...can't initialize fresh values before the rest of list is determined
		_nanotime_index = _sources.activeIndexOfCounter(LinuxRawCounter.NanoTime);
		_behavior_list = new ArrayList<CounterBehavior>(
					_sources.numberOfActiveCounters());
		_sources.flattenActiveBehaviorsInto(_behavior_list);
	}

	IoDecoderCache getIoDecoderCache() { return _io_cache; }	
	
	ThreadGroup getThreadGroup() { return _data_collector.getThreadFactory().getThreadGroup(); }		
	
	void copyStateParametersFrom(LinuxPerformanceMonitorImp imp)
	{
		setTestMode(imp._test_mode);
		_stale_value_delay_ns = imp._stale_value_delay_ns;
		// Assigned after setTestMode, which may set _fresh_values to null. Both monitors then
		// refer to the same buffer object.
		_fresh_values = imp._fresh_values;
	}
	
	public void setCounterStaleAfter(long time, TimeUnit unit)
	{
		synchronized (getCounterLock())
		{
			_stale_value_delay_ns = unit.toNanos(time);
		}
	}
	
	boolean isMissingCounters(EnumSet<LinuxRawCounter> omit,
			Set<LinuxRawCounter> optional)
	{
		// Every counter not omitted is tried. Whatever stays unactivated is missing, and the
		// result is true only if some missing counter is not optional.
		EnumSet<LinuxRawCounter> missing = EnumSet.complementOf(omit);
		_sources.activateCounters(missing);
		
		boolean result = !optional.containsAll(missing);
		if (result)
		{
			Debug.log.out(TextFactory.getText("LinuxPerformanceMonitor.no_counters", new Object[] { missing }));
		}
		
		return result;
	}
	
	private LongBuffer _fresh_values = null;
	private LongBuffer _previous_values = null;
	private List<CounterBehavior> _behavior_list = null;
	private int _nanotime_index = -1;
	private long _stale_value_delay_ns = 20*(long)1000000;

	CounterUpdateEvent _event = null;
	private boolean _test_mode = false;
		
	final CounterParserNode<LinuxStatSource> _sources;
	private final IoDecoderCache _io_cache;
	
	private static final AtomicInteger COUNTERS = new AtomicInteger();
	public static boolean DEBUG_RAW_COUNTER_COLLECT = DebugProperties.getDebugState(
			"LinuxPerformanceMonitor.collectRawCounters");
}
