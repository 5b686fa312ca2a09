/*
 * Registers for browser event messages at construction and stamps the current time on each one;
 * idle and active compare the time since that stamp with one second. started and stopped zero the
 * stamp, so after either the monitor reads idle until the next event arrives.
 */
package com.dalvinia.realbrowsers.recording;

import com.aldelix.trainer.recorder.iConnectionMonitor;
import com.dalvinia.realbrowsers.RBIMessageResponse;
import com.dalvinia.realbrowsers.RBIMessageType;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.realbrowsers.RealBrowserMessageHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * Monitors real browser events to judge whether the connection is active or idle.
 */
public class RealBrowserConnectionMonitor implements iConnectionMonitor, RealBrowserMessageHandler {
	
	public RealBrowserConnectionMonitor() {
		// Because registration happens here, activity is tracked from construction on, even before
		// started is called.
		RealBrowserIntegration.getInstance().addListener(RBIMessageType.BrowserEvent, this);
	}
	
	@Override
	public RBIMessageResponse processEvent(String strPath, String strContent) {
		// The message content is ignored and no response is returned; the message only counts as
		// activity.
		activity();
		return null;
	}

	@Override
	public void started() {
		_last_activity = 0;
	}

	@Override
	public void stopped() {
		_last_activity = 0;
	}

	private void activity() {
		_last_activity = System.currentTimeMillis();
	}
	
	@Override
	public long lastActivity() {
		return _last_activity;
	}

	@Override
	public boolean isSending() {
		return false;
	}

	@Override
	public boolean isReceiving() {
		return false;
	}

	@Override
	public boolean isWaiting() {
		return false;
	}

	@Override
	public boolean isIdle() {
		if ( System.currentTimeMillis() - _last_activity > 1000 ) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isStalled() {
		return false;
	}

	@Override
	public boolean isActive() {
		// Example: an event 400 ms ago gives 400 < 1000, so active; a gap of exactly 1000 ms makes
		// both this and isIdle false.
		if ( System.currentTimeMillis() - _last_activity < 1000 ) {
			return true;
		}
		return false;
	}

	@Override
	public Set<String> waitingOn() {
		return blank_result;
	}

	
	private long _last_activity;
	Set<String> blank_result = new HashSet<String>();

}
