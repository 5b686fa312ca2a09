/*
 * Implements every ReplayerListener callback as an empty method, so an instance accepts replay
 * events and ignores them.
 */
package com.dalvinia.analyzer.replay;

public class NoopReplayerListener
		implements ReplayerListener
{

	public void aboutToStartReplay ()
	{
	}

	public void replayStarted ()
	{
	}

	public void replayPaused ()
	{
	}

	public void replayStopped ()
	{
	}

	public void isThinking (boolean inState)
	{
	}

	public void pageCompleted (int inPage)
	{
	}
}
