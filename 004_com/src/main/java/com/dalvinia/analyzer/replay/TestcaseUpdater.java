package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.WorkerThread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Applies queued edits to one testcase on a worker thread, in the order they were scheduled.
 */
class TestcaseUpdater extends WorkerThread {

	public TestcaseUpdater(HTTPTestCase testcase) {
		super("TestcaseUpdater", 1);
		_testcase = testcase;
		_testcase.monitorThreadAccess(getWorkerThread());
	}
	
	public void addPage(WebPage page) {
		scheduleUpdate(new AddPage(page));
	}
	
	public void addTransaction(WebPage page, HttpTransaction toadd, HttpTransaction after) {
		scheduleUpdate(new AddTransaction(page, toadd, after));
	}

	public void replaceTransaction(WebPage page, HttpTransaction replacement, HttpTransaction old) {
		
		scheduleUpdate(new ReplaceTransaction(page, replacement, old));
	}

	/**
	 * @return true if there is work that needs to be done, otherwise false
	 */
	@Override
	public boolean haveWorkToDo() {
		return !_updates.isEmpty();
	}

	/**
	 * Executed by a WorkerThread. Removes each pending update from the work queue and
	 * applies it to the testcase.
	 */
	@Override
	public void doWork() {
		TestcaseUpdate update;
		// This keeps polling until the queue is empty, so updates scheduled while it drains are
		// applied in the same pass.
		while((update = _updates.poll()) != null) {
			if(_debug_progress)Debug.log.out("TestcaseUpdater.doWork() " + update);
			try {
				// If one update throws a RuntimeException, it is logged and the rest of the queue
				// still runs.
				update.update(_testcase);
			} catch(RuntimeException re) {Debug.log.out("TestcaseUpdater.doWork() - exception during update:", re);}
		}
	}
	
	/**
	 * Schedules an update that sets just the page transaction of a page.
	 * 
	 * @param page the page whose page transaction is to be set.
	 * @param txn the transaction to use as the page transaction.
	 */
	public void setPageTransaction(WebPage page, final HttpTransaction txn) {
		scheduleUpdate(new TestcaseUpdate(page)
		{
			@Override
			public void update(HTTPTestCase testcase) {
				// To set the page transaction, we just need to render the webpage as if the specified
				// transaction was the new page transaction. That function works based on the index
				// of the page transaction, so do the calculation based on the current set of transactions
				// that are in the page.
				int new_page_txn_index = page.indexOf(txn);
				page.reAnalyzePageTransaction(new_page_txn_index);
			}
		});
	}

	void scheduleUpdate(TestcaseUpdate update) {
		// The update is queued before the worker is signalled, so the worker finds it when it
		// wakes.
		_updates.add(update);
		receivedWork();
	}
	
	/**
	 * Will process all pending items on the work queue.
	 */
	@Override
	protected void finish() {
		// Applies any updates still queued when the worker finishes.
		doWork();
	}
	
	private final HTTPTestCase _testcase;
	/**
	 * Producers call scheduleUpdate from other threads while the worker polls, so the queue must
	 * be concurrent.
	 */
	private final Queue<TestcaseUpdate> _updates = new ConcurrentLinkedQueue<TestcaseUpdate>();
	protected static boolean _debug_progress = DebugProperties.getDebugState("TestcaseUpdater.progress");
}
