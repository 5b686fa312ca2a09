package com.dalvinia.plugin.wpicore.utils;

import com.dalvinia.util.SimpleCallable;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;

/**
 * Holds the thread group, background executor and UI-thread helpers shared by the wpicore plugin.
 */
public abstract class CoreThreadUtils {
	
	public static ThreadGroup getWpiCoreThreadGroup() { return WPICORE_THREAD_GROUP; }
	
	/**
	 * Queues the task on the default display's UI thread and returns without waiting for it to
	 * run.
	 */
	public static Executor DISPLAY_ASYNC_EXECUTOR = new Executor() {
		public void execute(Runnable task) {
			Display.getDefault().asyncExec(task);
		}	
	};
	
	public static ExecutorService getBackgroundTaskExecutorService() { return BACKGROUND_TASKS; }
	
	/**
	 * Runs the specified callable in the UI thread synchronously, returning the result of the callable's 
	 * {@link SimpleCallable#call() call} method.
	 * <p />
	 * It is equivalent to  
	 * <pre>Display.getDefault().{@linkplain Display#syncExec(Runnable) syncExec}(&lt;Runnable&gt;)</pre>
	 * Where &lt;{@code Runnable}&gt; is a Runnable which saves the result
	 * of {@code callable.call()} when {@linkplain Runnable#run() run}.
	 * @param callable The callable to execute in the UI thread, if not called from the UI thread.
	 * @return The result of calling the callable, method, after having 
	 * executed it in the UI thread, if required. 
	 */
	public static <V> V syncExec(final SimpleCallable<V> callable) {
		return syncExec(Display.getDefault(), callable);
	}

	public static <V> V syncExec(Display display, final SimpleCallable<V> callable) {
		// The holder carries the result out of the anonymous Runnable; syncExec blocks until run()
		// finishes, so get() sees the value set.
		final AtomicReference<V> result = new AtomicReference<V>();
		display.syncExec(new Runnable() {
			public void run() {
				result.set(callable.call());
			}
		});
		return result.get();
	}

    /**
     * Must stay above the static block, because static initializers run in textual order and the
     * factory needs this group to be non-null.
     */
    private static final ThreadGroup WPICORE_THREAD_GROUP = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "WpiCore Threads");
	private static final ExecutorService BACKGROUND_TASKS;
	static {
		final SimpleThreadFactory factory = new SimpleThreadFactory();
		// Daemon threads keep the pool from holding the JVM open; the cached pool creates threads
		// on demand and reuses idle ones.
		factory.setDaemon(Boolean.TRUE);
		factory.setPriority(2);
		factory.setThreadGroup(WPICORE_THREAD_GROUP);
		factory.setThreadNamePrefix("WpiCore Background Task Thread ");
		BACKGROUND_TASKS = Executors.newCachedThreadPool(factory);
	}
}
