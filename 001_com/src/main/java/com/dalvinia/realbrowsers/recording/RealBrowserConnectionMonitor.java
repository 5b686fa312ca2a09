/*
 * Reports recording activity from the time of the last browser event received. It registers for
 * BrowserEvent messages when constructed, and each message only refreshes that time. The idle and
 * active checks compare the elapsed time with a one-second window, and started and stopped reset
 * the time to zero.
 */
package com.dalvinia.realbrowsers.recording;

import com.aldelix.trainer.recorder.iConnectionMonitor;
import com.dalvinia.realbrowsers.RBIMessageResponse;
import com.dalvinia.realbrowsers.RBIMessageType;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.realbrowsers.RealBrowserMessageHandler;

import java.util.HashSet;
import java.util.Set;

public class RealBrowserConnectionMonitor implements iConnectionMonitor, RealBrowserMessageHandler
{
	private long _last_activity;
	/**
	 * Shared empty set handed out by waitingOn.
	 */
	Set<String> blank_result = new HashSet<String>();
	public RealBrowserConnectionMonitor()
	{
		RealBrowserIntegration.getInstance().addListener(RBIMessageType.BrowserEvent, this);
	}
	@Override
	public RBIMessageResponse processEvent(String request_string, String payload)
	{
		activity();
		return null;
	}

	public void started()
	{
		_last_activity = 0;
	}

	public void stopped()
	{
		_last_activity = 0;
	}
	private void activity()
	{
		_last_activity = System.currentTimeMillis();
	}

	public long lastActivity()
	{
		return _last_activity;
	}

	public boolean isSending()
	{
		return false;
	}

	public boolean isReceiving()
	{
		return false;
	}

	public boolean isWaiting()
	{
		return false;
	}

	public boolean isIdle()
	{
		// Strictly over 1000 ms; at exactly 1000 ms since the last event the monitor is neither
		// idle nor active.
		return System.currentTimeMillis() - _last_activity > 1000;
	}

	@Override
	public boolean isStalled()
	{
		return false;
	}

	@Override
	public boolean isActive()
	{
		return System.currentTimeMillis() - _last_activity < 1000;
	}

	@Override
	public Set<String> waitingOn()
	{
		return blank_result;
	}

}
