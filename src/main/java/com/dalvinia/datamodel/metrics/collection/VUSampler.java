/*
 * Drives periodic sampling of a CompositeAccumulator on its own thread and passes each sample list
 * to a VUSampleCache. start records the absolute start time and launches the thread. run takes a
 * sample every sample period of elapsed time and realigns to the schedule when it falls too far
 * behind. On stop it takes a final pending sample and caches NO_MORE_SAMPLES. The two-argument
 * constructor creates no thread or cache, so only direct sampleNow calls apply to it.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.dalvinia.util.threads.ThreadUtils;

public class VUSampler implements Runnable
{
	public VUSampler(final long sample_period, final CompositeAccumulator accumulator)
	{
		_sample_period = sample_period;
		_accumulator = accumulator;
		_sample_cache = null;
		_thread = null;
	}

  public VUSampler(final long sample_period, final CompositeAccumulator accumulator, final VUSampleCache sample_cache)
  {
    _sample_period = sample_period;
    _accumulator = accumulator;
    _sample_cache = sample_cache;
    _thread = new Thread(ThreadUtils.getWpiUtilsGroup(), this, "VUSampler for " + accumulator.getClass().getSimpleName());
  }
  
  /**
   * Works only on a sampler built with a cache; otherwise the missing thread surfaces as
   * IllegalStateException.
   */
  public void setPriority(int priority)
  {
    try { _thread.setPriority(priority); } 
    catch (NullPointerException npe)
    {
      throw new IllegalStateException("Sampler not configured for background operation");
    }
  }
  
	public void start(final long time)
	{
		_start_time = time;
		_thread.start();
	}

	/**
	 * The interrupt wakes a sleeping run loop so it can take the pending sample and exit promptly.
	 */
	public void stop()
	{
		_stopped = true;
		_thread.interrupt();
	}
	
	@Override
	public void run()
	{
		sampleNow(0);     // initial sample at elapsed time zero; it is not cached
		long next_sample_elapsed_time = 0;
		while (!_stopped)
		{
			try
			{
				next_sample_elapsed_time = _last_sample_elapsed_time + _sample_period;
				final long time_to_wait = _start_time + next_sample_elapsed_time - System.currentTimeMillis();
				// More than 250 ms late: the slot is logged (except before the first cached
				// sample) and skipped without sampling. With period 10000, last 10000 and now at
				// 20400, the wait is -400, next advances to 30000, and the loop then aims for
				// 40000.
				if (time_to_wait < -250)
				{
					if (_last_sample_elapsed_time != 0)
					{
						handleMissedSample(next_sample_elapsed_time, time_to_wait);
					}
					while (_start_time + next_sample_elapsed_time < System.currentTimeMillis())
					{
						next_sample_elapsed_time += _sample_period;
					}
					_last_sample_elapsed_time = next_sample_elapsed_time;
				}
				else if (time_to_wait < 15)
				{
					// Within 15 ms of the slot, or up to 250 ms late, the sample is taken at once.
					collectSampleNow(next_sample_elapsed_time);
				}
				else
				{
					Thread.sleep(time_to_wait);
					collectSampleNow(next_sample_elapsed_time);
				}
			}
			catch (InterruptedException e)
			{
				// Reached when stop() interrupts a sleep, so the slot being waited for is still
				// sampled unless it was already taken.
				if (next_sample_elapsed_time != 0 && next_sample_elapsed_time != _last_sample_elapsed_time)
				{
					collectSampleNow(next_sample_elapsed_time);
				}
			}
		}
		
		// place the 'NO_MORE_SAMPLES' indicator on the sample cache.
		_sample_cache.cacheSamples(NO_MORE_SAMPLES);
	}
	
	private void collectSampleNow(final long time)
	{
	  _sample_cache.cacheSamples(sampleNow(time));
	}

	public EngineSampleList sampleNow(final long elapsed_time)
	{
	  // A background sampler may only be sampled from its own thread, which also keeps
	  // _last_sample_elapsed_time confined to that thread.
	  if (_thread != null && (Thread.currentThread() != _thread))
		{
		  throw new IllegalThreadStateException("Attempted to collect samples from unassigned thread");
		}

		final EngineSampleList new_samples = _accumulator.extractSamples(elapsed_time);
		_last_sample_elapsed_time = elapsed_time;
		
		return new_samples;
	}
	
	private void handleMissedSample(final long elapsed_time, final long time_missed)
	{
		Debug.log.out("VUSampler.handleMissedSample() - missed " + DateUtil.toElapsedTimeString(elapsed_time, 1) + " sample time by " + time_missed + " ms.");
	}
	
	// fields
	private long _sample_period = 10000L;
	/**
	 * Written by the thread calling start and read by the sampler thread.
	 */
	private volatile long _start_time = 0;
	private long _last_sample_elapsed_time = 0;
	private final CompositeAccumulator _accumulator;
	private final VUSampleCache _sample_cache;
	private final Thread _thread;
	private volatile boolean _stopped = false;

	// static constants
	public final static EngineSampleList NO_MORE_SAMPLES = new EngineSampleList(null);
}
