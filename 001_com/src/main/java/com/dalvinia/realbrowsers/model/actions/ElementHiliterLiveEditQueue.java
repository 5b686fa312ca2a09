/*
 * Runs a single background worker that previews locator highlights while a stepped browser replay
 * is running. hiliteLocator keeps only the newest locator in an atomic slot and wakes the worker,
 * so a burst of calls collapses into one preview of the last locator. doWork empties that slot and
 * hands each locator to the hiliter of the current execution context. The context is captured when
 * a replay starts with a stepped virtual user and cleared when it stops, and requests made while
 * it is null are dropped.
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

	private ElementHiliterLiveEditQueue()
	{
		// Registering before the isPlaying check means a replay that starts during construction is
		// still reported to this listener.
		Replayer.getInstance().addReplayerListener(this);

		// When a replay is already running, no replayStarted callback will arrive for it, so the
		// context is picked up here directly.
		if (Replayer.getInstance().isPlaying())
			replayStarted();
		
		start();
	}

	public void hiliteLocator(ElementLocator locator)
	{
		if (_execution_context == null)
			return;

		// Overwrites any locator still waiting, so only the most recent request is previewed.
		_next_locator.set(locator);
		receivedWork();
	}

	@Override
	public boolean haveWorkToDo()
	{
		return _next_locator.get() != null;
	}

	@Override
	public void doWork()
	{		
		try
		{
			// Loops because a new locator may arrive while a preview is running; leaving after one
			// pass would strand it until the next wake-up.
			while (_next_locator.get() != null)
			{
				try
				{
					// getAndSet takes the locator and empties the slot in one atomic step, so a
					// locator set concurrently is either taken now or seen on the next pass, never
					// lost.
					ElementLocator locator = _next_locator.getAndSet(null);
					// Reads the volatile field once, so a replayStopped on another thread cannot
					// null it between the check and the call.
					SteppedTestcaseExecutionContext context = _execution_context;
					if (context != null)
						context.getHiliter().preview(locator);
				}
				catch (TestcaseFailure failure)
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
	public void replayStopped()
	{
		_execution_context = null;
	}

	@Override
	public void replayStarted()
	{
		if (Replayer.getInstance().getVirtualUser() instanceof SteppedBrowserVirtualUser)
			_execution_context = ((SteppedBrowserVirtualUser) Replayer.getInstance().getVirtualUser()).getExecutionContext();
	}

	@Override
	public void aboutToStartReplay() {}

	@Override
	public void replayPaused() {}

	@Override
	public void isThinking(boolean thinking) {}

	@Override
	public void pageCompleted(Object id) {}
	
	private volatile SteppedTestcaseExecutionContext _execution_context = null;
	private AtomicReference<ElementLocator> _next_locator = new AtomicReference<ElementLocator>();

	/**
	 * Built eagerly at class load, which registers the listener and starts the thread.
	 */
	private static ElementHiliterLiveEditQueue INSTANCE = new ElementHiliterLiveEditQueue();
}
