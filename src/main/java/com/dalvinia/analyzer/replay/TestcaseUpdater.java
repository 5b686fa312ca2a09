/*
 * Applies changes to a replay testcase on a single worker thread, in the order they are scheduled.
 * Callers on other threads queue TestcaseUpdate objects through scheduleUpdate or the add, replace
 * and set helpers. receivedWork wakes the worker, which drains the concurrent queue in doWork, and
 * finish() drains it once more. The testcase monitors access from the worker thread until
 * testcaseStopped queues a step that clears the monitoring.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.WorkerThread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class TestcaseUpdater extends WorkerThread {
	public TestcaseUpdater(HTTPTestCase testcase, WorkerThread worker_thread) {
		super("TestcaseUpdater", 1);
		_testcase = testcase;
		// From here on the testcase monitors access against this worker thread.
		_testcase.monitorThreadAccess(getWorkerThread());
	}

	public void addPage(WebPage page) {
		scheduleUpdate(new AddPage(page));
	}

	public void addTransaction(final WebPage page, final HttpTransaction header,
			final HttpTransaction transaction) {
		scheduleUpdate(new AddTransaction(page, header, transaction));
	}

	public void replaceTransaction(WebPage page, HttpTransaction old_transaction,
			HttpTransaction new_transaction) {
		scheduleUpdate(new ReplaceTransaction(page, old_transaction, new_transaction));
	}

	public void testcaseStopped() {
		scheduleUpdate(new TestcaseUpdate(null) {
			@Override
			public void update(HTTPTestCase testcase) {
				testcase.monitorThreadAccess(null);
			}
		});
	}

	@Override
	public boolean haveWorkToDo() {
		return !_updates.isEmpty();
	}

	@Override
	public void doWork() {
		TestcaseUpdate update;
		// poll returns null only when the queue is empty, so updates queued while this loop runs
		// are handled in the same pass.
		while ((update = _updates.poll()) != null) {
			if (_debug_progress) {
				Debug.log.out("TestcaseUpdater.doWork() " + update);
			}
			try {
				update.update(_testcase);
			}
			catch (RuntimeException e) {
				// log and continue with the remaining updates
				Debug.log.out("TestcaseUpdater.doWork() - exception during update:", e);
			}
		}
	}

	public void setPageTransaction(final WebPage page, final HttpTransaction transaction) {
		scheduleUpdate(new TestcaseUpdate(page) {
			@Override
			public void update(HTTPTestCase testcase) {
				// The index is looked up when the update runs, after all earlier queued updates
				// have been applied.
				int index = page.indexOf(transaction);
				page.reAnalyzePageTransaction(index);
			}
		});
	}

	void scheduleUpdate(TestcaseUpdate update) {
		_updates.add(update);
		// Queue first, then signal, so the woken worker finds the update.
		receivedWork();
	}

	@Override
	protected void finish() {
		// A last drain, so updates queued before shutdown are still applied.
		doWork();
	}

	private final Queue<TestcaseUpdate> _updates = new ConcurrentLinkedQueue<TestcaseUpdate>();
	private final HTTPTestCase _testcase;
	protected static boolean _debug_progress = DebugProperties.getDebugState("TestcaseUpdater.progress");
}
