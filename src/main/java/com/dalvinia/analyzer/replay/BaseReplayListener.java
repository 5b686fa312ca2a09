package com.dalvinia.analyzer.replay;

/**
 	This is an ReplayerListener that simply provides implementations 
 	of all the methods that simply do nothing.  Derive from this class 
 	rather than the ReplayerListener interface.
 */
public class BaseReplayListener implements ReplayerListener
{

	/**
	 * Every callback is empty, so subclasses override only the events they need.
	 */
	public void aboutToStartReplay () { }
	public void replayStarted () { }
	public void replayPaused () { }
	public void replayStopped () { }
	public void isThinking (boolean state) { }
	public void pageCompleted (int page) { }
}
