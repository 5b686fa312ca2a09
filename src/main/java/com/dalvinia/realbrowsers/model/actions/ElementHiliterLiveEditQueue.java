/*
 * A single background worker thread that previews element locators in the browser while a replay
 * runs. hiliteLocator drops the newest locator into one atomic slot and wakes the worker, and
 * doWork drains that slot and asks the current execution context's hiliter to preview it. Because
 * the slot holds one value, a locator replaced before the worker takes it is never previewed, and
 * only the latest request counts. Replayer callbacks set the execution context when a stepped
 * browser replay starts and clear it when replay stops, and requests made with no context are
 * ignored.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.WorkerThread;

import java.util.concurrent.atomic.AtomicReference;

public class ElementHiliterLiveEditQueue extends WorkerThread implements ReplayerListener
{
	public static ElementHiliterLiveEditQueue getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Registers for replay events, catches up at once if a replay is already playing, and starts
	 * the thread, all during class initialization.
	 */
	private ElementHiliterLiveEditQueue()
	{
		Replayer.getInstance().addReplayerListener(this);
		if (Replayer.getInstance().isPlaying())
		{
			this.replayStarted();
		}
		this.start();
	}

	public void hiliteLocator(ElementLocator locator)
	{
		// Without a running replay there is nothing to preview in, so the request is dropped
		// rather than queued.
		if (this._execution_context == null)
		{
			return;
		}
		this._next_locator.set(locator);
		this.receivedWork();
	}

	@Override
	public boolean haveWorkToDo()
	{
		if (this._next_locator.get() != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public void doWork()
	{
		try
		{
			// Loops until the slot is empty, so a locator posted during a preview is handled in
			// the same pass.
			while (this._next_locator.get() != null)
			{
				try
				{
					// getAndSet(null) takes the locator and empties the slot in one atomic step,
					// so a concurrent post is either taken now or left for the next round.
					ElementLocator locator = this._next_locator.getAndSet(null);
					// Copied to a local because replayStopped can set the field to null at any
					// moment.
					SteppedTestcaseExecutionContext context = this._execution_context;
					if (context != null)
					{
						// A TestcaseFailure from the preview is swallowed so that later locators
						// are still handled.
						context.getHiliter().preview(locator);
					}
				}
				catch (TestcaseFailure testcaseFailure)
				{
				}
			}
		}
		catch (Exception e)
		{
			Debug.log.out("ElementHiliterLiveEditQueue.doWork() - unexpected failure", e);
		}
	}

	@Override
	public void aboutToStartReplay()
	{
	}

	@Override
	public void replayStopped()
	{
		this._execution_context = null;
	}

	@Override
	public void replayStarted()
	{
		if (Replayer.getInstance().getVirtualUser() instanceof SteppedBrowserVirtualUser)
		{
			this._execution_context = ((SteppedBrowserVirtualUser)Replayer.getInstance().getVirtualUser()).getExecutionContext();
		}
	}

	@Override
	public void replayPaused()
	{
	}

	@Override
	public void isThinking(boolean is_thinking)
	{
	}

	@Override
	public void pageCompleted(int page)
	{
	}

	/**
	 * Volatile because the worker thread reads it while listener callbacks write it.
	 */
	private volatile SteppedTestcaseExecutionContext _execution_context = null;
	private AtomicReference<ElementLocator> _next_locator = new AtomicReference<ElementLocator>();
	/**
	 * Created when the class is first used, which also registers the listener and starts the
	 * thread.
	 */
	private static ElementHiliterLiveEditQueue INSTANCE = new ElementHiliterLiveEditQueue();

}
