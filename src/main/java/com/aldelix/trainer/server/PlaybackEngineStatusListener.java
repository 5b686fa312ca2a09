/*
 * Callback that is given an engine's new status as an int code.
 */
package com.aldelix.trainer.server;

public 
interface PlaybackEngineStatusListener
{
	public 
	void statusChanged( int engine_status );
}
