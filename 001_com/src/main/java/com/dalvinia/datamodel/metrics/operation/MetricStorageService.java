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

/**
 * Singleton thread that collects metrics to be saved. All storage is prioritized.
 */
public final class MetricStorageService {
	/**
	 * Constructor.
	 */
	private MetricStorageService() {

		// alternate queue
		SimpleThreadFactory factory = new SimpleThreadFactory();
		factory.setPriority(2);
		factory.setDaemon(true);
		_alternate_queue.setThreadFactory(factory);

		// main worker
		Thread thread = new Thread(ThreadUtils.getWpiUtilsGroup(), new Runnable() {
			public void run() {
				while (true)
					try {
					  while (true) {
    						// block for next event
    						MetricEvent event = _events.take();
    						SaveSchedulingPriority max_priority = null;
    
    						// process queue
    						if (_debug_process_events)
    							Debug.log.out("MetricStorageService - waking up to process " + (_events.size() + 1) + " waiting events");
    						int completed = 0;
    						int attempted = 0;
    						while (true) {
    							try {
    								attempted += 1;
    								event.run();
    								if (max_priority == null || event._priority.compareTo(max_priority) > 0)
    									max_priority = event._priority;
    								completed++;
    
    								// schedule and clean alternate
    								if (event._alternate != null)
    									_alternate_queue.submit(event._alternate);
    								event._alternate = null;
    
    							} catch (ThreadDeath death) {
    								throw death;
    							} catch (Throwable t) {
    								Debug.log.out("MetricStorageService - error while dispatching storage event",
    										t);
    							}
    
    							// poll next save (non-blocking)
    							event = _events.poll();
    							if (event == null)
    								break;
    						}
    						if (_debug_process_events)
    							Debug.log.out("MetricStorageService - completed " + completed + " events (of " + attempted + " attempted)");
    
    						// alert any listeners
    						if (max_priority != null)
    							_listener_target.statisticsMerged(max_priority);
					    }
					} catch (InterruptedException ie) {
						// The outer loop resumes after an interrupt, so the worker does not exit
						// on its own.
						Debug.log.out("MetricStorageService - interrupted", ie);
					}
			}
		}, "Metric Storage Service");
		thread.setPriority(2);
		// Daemon, so pending events do not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Adds an event to the save thread. The event will be run bettwen other events of same or lower priority.
	 */
	void addEvent(MetricEvent event) {
		// A fresh counter places the event behind queued events of equal priority.
		event.reprioritize();
		_events.put(event);
	}

	/**
	 * Helper method for cutting boiler plate code.
	 */
	public static FlushEvent getFlusher() {
		return new FlushEvent();
	}

	/**
	 * Waits for all metric events waiting to flush before going forward. This method is safe in the case of an interrupt
	 * execption, but requires care when used with concurrency since the target object of the metrics (like a test) may
	 * be updated from another thread stranding the flush.
	 */
	public void flush() throws InterruptedException {
		FlushEvent event = new FlushEvent();
		addEvent(event);
		// Waits with no timeout, until the worker has run this event.
		event.await();
	}
	
	/**
	 * Adds an event to the save thread. The event will be run bettwen other events of same or lower priority.
	 */
	public static void schedule(MetricEvent event) {
		getInstance().addEvent(event);
	}

	/**
	 * Returns a lock that guards against changes in a metric set map. The lock associated with MetricEvents.
	 */
	public static Object getModificationLock() {
		return getInstance().SAVE_LOCK;
	}

	/**
	 * Singleton method.
	 */
	public static MetricStorageService getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds a listener notified after statistics are merged.
	 */
	public void addMergeListener(StatisticMergeListener listener) {
		_listener_manager.addTarget(listener);
	}

	public void removeMergeListener(StatisticMergeListener listener) {
		_listener_manager.removeTarget(listener);
	}

	/**
	 * The number of events yet to be completed.
	 */
	public int eventsRemaining() {
		return _events.size();
	}
	
	/**
	 * The number of alternate events yet to be completed
	 */
	public int alternateEventsRemaining() {
		return _alternate_queue.getQueue().size();
	}

	/**
	 * Helper method for saves that are completed outside of the main worker thread.
	 */
	public void sendToAlternateQueue(Runnable r) {
		// The alternate queue runs one task at a time, in submission order.
		_alternate_queue.execute(r);
	}

	/**
	 * Lock object used to save guard.
	 */
	public final Object SAVE_LOCK = new Object();

	/**
	 * Priority queue of pending metric events.
	 */
	final PriorityBlockingQueue<MetricEvent> _events = new PriorityBlockingQueue<MetricEvent>(
			300);

	/**
	 * Automatically implemented listener system.
	 */
	private final MethodDispatcher _listener_manager = new ConcurrentMethodDispatcher(
			StatisticMergeListener.class);
	final StatisticMergeListener _listener_target = (StatisticMergeListener) MethodDispatcher
			.getImplementation(_listener_manager);

	/**
	 * Thread queue for handling less crucial work.
	 */
	private final ThreadPoolExecutor _alternate_queue = new ThreadPoolExecutor(
			1, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue());

	/**
	 * Debug flag for metric event handling.
	 */
	public static boolean _debug_process_events = DebugProperties
			.getDebugState("MetricStorageService.processEvents");

	/**
	 * Singleton instance.
	 */
	private static final MetricStorageService INSTANCE = new MetricStorageService();
}
