/*
 * Callbacks the replayer sends about a replay's start, pauses, stop, think time and completed
 * pages.
 */
package com.dalvinia.analyzer.replay;

public interface ReplayerListener {
	public void aboutToStartReplay();

	public void replayStarted();

	public void replayPaused();

	public void replayStopped();

	public void isThinking(boolean is_thinking);

	public void pageCompleted(int page_number);
}
