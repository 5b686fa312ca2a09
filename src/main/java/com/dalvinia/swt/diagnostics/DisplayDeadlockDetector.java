package com.dalvinia.swt.diagnostics;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * DisplayDeadlockDetector watches for display deadlocks. A low-priority daemon
 * thread periodically posts an asynchronous task to the display thread; if the
 * task has not run by the time it is checked, all thread stacks are dumped to
 * the debug log.
 */
public class DisplayDeadlockDetector implements Runnable {
    private final Display _display;

    private DisplayDeadlockDetector(final IWorkbench ref) { _display = ref.getDisplay(); }

    /**
     * Add an OSGi bundle listener which starts the poller when the bundle has
     * started and shuts it down when the bundle is stopping. This method should
     * be called from the plug in start.
     * @param context OSGi bundle context
     */
    public static void initialize(final BundleContext context) {
	context.addBundleListener(new BundleListener() {
		public void bundleChanged(final BundleEvent event) {
		    if (!context.getBundle().equals(event.getBundle())) return;
		    switch (event.getType()) {
		    case BundleEvent.STARTED:
			updateStatus(PlatformUI.getWorkbench());
			break;
		    case BundleEvent.STOPPING:
			terminate();
			break;
		    }
		}
	    });
    }

    /**
     * Package friend allowing resources in the core bundle to tear down the
     * thread poller.
     */
    static void terminate() {
 	// The poller thread notices this only after its current sleep and wait end, which can take up
 	// to about forty seconds.
 	_poller = null;
    }

    /* The currently active poller; a poller thread exits once it is no longer the active one. */
    private static volatile DisplayDeadlockDetector _poller;

    /**
     * Start or stop the poller according to the deadlock detection flag.
     * Method should be called from the Workbench plug in start or
     * when changing the state of the deadlock detection flag.
     */
    public static void updateStatus(final IWorkbench ref) {
	final boolean enable = SystemProperties.getInstance().isGuiDeadlockDetectionPollingEnabled();
	// Since == binds tighter than ^, this reads enable ^ (_poller == null), so it returns when
	// detection is already in the requested state: enabled with a poller, or disabled without one.
	if (enable ^ _poller == null) return;

	if (enable) {
	    final DisplayDeadlockDetector poller = new DisplayDeadlockDetector(ref);
	    // A daemon thread at minimum priority does not keep the VM alive, and the watchdog itself
	    // does not compete with the display thread.
	    final Thread watchdog = new Thread(CoreThreadUtils.getWpiCoreThreadGroup(), poller, "Thread Deadlock Poller");
	    watchdog.setPriority(Thread.MIN_PRIORITY);
	    watchdog.setDaemon(true);
	    // This must be set before start(), or the new thread's loop check _poller == this fails at
	    // once and the thread exits.
	    _poller = poller;
	    Debug.log.out("DisplayDeadlockDetector - deadlock detection enabled");
	    watchdog.start();
	} else {
	    // The running thread is not interrupted; it exits at its next loop check, after its
	    // current sleep and wait.
	    _poller = null;
	    Debug.log.out("DisplayDeadlockDetector - deadlock detection disabled");
	}
    }

    /**
     * Repeatedly posts an asynchronous task to the display thread and dumps
     * all threads if the display thread has not run it within the polling
     * interval, while this instance remains the active poller.
     */
    public void run() {
	final DisplayUpdater updater = new DisplayUpdater();
	// A poller replaced by a newer instance stops here as well, so only one thread keeps polling.
	while (_poller == this) {
	    try {
		// Reset before posting, so a true left from the previous round cannot hide a display
		// thread that is now stuck.
		updater.init();
		/* Give the display thread ten seconds to run the task. */
		_display.asyncExec(updater);
		Thread.sleep(10000);
		updater.checkOk();
	    } catch (final InterruptedException e) {
		Debug.log.out("ThreadPoller.run()", e);
	    }
	}
    }

    /**
     * Task run on the display thread; dumps all threads when checked before
     * it has run.
     */
    class DisplayUpdater implements Runnable {
	/**
	 * Written on the display thread and read on the poller thread, so it is only accessed under
	 * this object's monitor.
	 */
	private boolean _ok;

	public synchronized void run() {
	    _ok = true;
	    // If the task runs late, while checkOk is waiting, this ends that wait early.
	    notify();
	}

	public synchronized void checkOk() throws InterruptedException {
	    // While the display stays blocked, each round posts another task and dumps again, about
	    // every forty seconds.
	    if (!_ok) Debug.log.dumpThreads();
	    /* Wait up to thirty seconds before the next poll. */
	    wait(30000);
	}

	public synchronized void init() {
	    _ok = false;
	}
    }
}
