package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Class to manage merging running metrics into totals metrics, one
 * run at a time.  Since we have a lot of data points coming in every
 * second, merging on a per-measurement basis could block the collection
 * thread.  Instead, we buffer the statistics in a queue, then do the
 * merging in a separate thread.
 */
public final class MetricStorageService
{
	/** Objects which should hold this lock while changing metric state
	 * in the context of our processing thread.
	 */
	public final Object SAVE_LOCK = new Object();
	
	/**
	 * Starts one daemon worker thread at priority 2 that drains _events for the life of the
	 * process; the alternate pool's threads get the same settings.
	 */
	private MetricStorageService()
	{
		SimpleThreadFactory factory = new SimpleThreadFactory();
		factory.setPriority(2);
		factory.setDaemon(true);
		_alternate_queue.setThreadFactory(factory);

		Thread thread = new Thread(ThreadUtils.getWpiUtilsGroup(),new Runnable()
		{
			/** Process event by event, taking all events available until
			 * processed, then notifying listeners.
			 */
			public void run()
			{
				while(true)
				{
					try 
					{
						// take() blocks until the first event arrives. poll() then drains whatever
						// is queued without blocking, and listeners are notified once per batch.
						MetricEvent event = _events.take();
						SaveSchedulingPriority max_priority = null;
						
						if (_debug_process_events)
							Debug.log.out("MetricStorageService - waking up to process "+(_events.size()+1)+" waiting events");
						
						int completed = 0;
						int attempted = 0;
						do
						{
							try
							{
								attempted++;
								event.run();
								// Only events that ran without throwing count toward the priority
								// reported to merge listeners.
								if (max_priority == null || event._priority.compareTo(max_priority) > 0)
									max_priority = event._priority;
								
								completed++;
								
								// check if this event has an alternate
								if (event._alternate != null)
									_alternate_queue.submit(event._alternate);
								event._alternate = null; // we won't need this any longer anyway
							}
							catch (ThreadDeath td)
							{
								// Rethrowing ThreadDeath ends the worker thread; any other
								// Throwable is logged and the batch continues.
								throw td; // shouldn't actually occur, but is legal.  We can't safely handle it though.
							}
							catch (Throwable t)
							{
								// something went bad, we don't know what it is, so just log it
								Debug.log.out("MetricStorageService - error while dispatching storage event",t);
							}
						}
						while ((event = _events.poll()) != null);
						
						if (_debug_process_events)
							Debug.log.out("MetricStorageService - completed "+completed+" events (of "+attempted+" attempted)");
						
						// Stays null when every event in the batch failed, and then no merge
						// notification is sent.
						if (max_priority != null)
							_listener_target.statisticsMerged(max_priority);
						
					}
					catch (InterruptedException ie)
					{
						// An interrupt is only logged; the loop goes back to waiting.
						Debug.log.out("MetricStorageService - interrupted",ie);
					}
				}
			}
		},"Metric Storage Service");
		thread.setPriority(2); // lower our priority relative to main threads
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * 300 is only the initial capacity. The queue is unbounded, so put() never blocks.
	 */
	final PriorityBlockingQueue<MetricEvent> _events = new PriorityBlockingQueue<MetricEvent>(300);
	
	void addEvent(MetricEvent event)
	{
		// Restamped at enqueue so equal-priority events run first in, first out.
		event.reprioritize();
		_events.put(event);
	}
	
	public static FlushEvent getFlusher()
	{
		return new FlushEvent();
	}
	
	/** Causes all outstanding events at invocation time to be processed.  Blocks
	 * until all events are complete.
	 */
	public void flush() throws InterruptedException
	{
		FlushEvent event = new FlushEvent();
		addEvent(event);
		event.await();
	}
	
	/** Shortcut to get instance and schedule an event. */
	public static void schedule(MetricEvent event)
	{
		getInstance().addEvent(event);
	}
	
	public static Object getModificationLock()
	{
		// All metric state changes, including LiveMetricService subscriptions, share the
		// singleton's SAVE_LOCK.
		return getInstance().SAVE_LOCK;
	}
	
	/** Acquire the singleton live merge instance. */
	public static MetricStorageService getInstance()
	{
		return INSTANCE;
	}

	private final MethodDispatcher _listener_manager = new ConcurrentMethodDispatcher(StatisticMergeListener.class);
	final StatisticMergeListener _listener_target = (StatisticMergeListener)MethodDispatcher.getImplementation(_listener_manager);
	
	/** Used to notify listeners of a complete update of statistics. */
	public void addMergeListener(StatisticMergeListener listener)
	{
		_listener_manager.addTarget(listener);
	}
	
	/** Cease notification to a listener. */
	public void removeMergeListener(StatisticMergeListener listener)
	{
		_listener_manager.removeTarget(listener);
	}
	
	public int eventsRemaining()
	{
		return _events.size();
	}
	
	public int alternateEventsRemaining()
	{
		return _alternate_queue.getQueue().size();
	}
	
	/**
	 * A single thread with an unbounded queue runs alternates one at a time, in submission order.
	 */
	private final ThreadPoolExecutor _alternate_queue = new ThreadPoolExecutor(1,1,15,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
	
	public void sendToAlternateQueue(Runnable r)
	{
		_alternate_queue.execute(r);
	}
	
	public static boolean _debug_process_events = DebugProperties.getDebugState("MetricStorageService.processEvents");
	
	/**
	 * Declared after _debug_process_events, and static fields initialize in order, so the flag is
	 * set before the constructor starts the worker thread that reads it.
	 */
	private static final MetricStorageService INSTANCE = new MetricStorageService();
}
