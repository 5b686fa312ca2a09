/*
 * Process-wide connection monitor fed by recordActivity, which stamps the current time; idle and
 * active are judged by the time elapsed since that stamp against one second. started and stopped
 * reset the stamp to zero, so the monitor reads idle until activity is recorded again.
 */
package com.dalvinia.realbrowsers.recording;

import com.aldelix.trainer.recorder.iConnectionMonitor;

import java.util.HashSet;
import java.util.Set;

public class ChromeExtensionConnectionMonitor implements iConnectionMonitor {
	
	private long _last_activity = 0;
	private static ChromeExtensionConnectionMonitor _instance;

	/**
	 * Creates the single instance lazily on the first call and returns that same object
	 * afterwards.
	 */
	public static ChromeExtensionConnectionMonitor getInstance() {
		if ( _instance == null ) {
			_instance = new ChromeExtensionConnectionMonitor();
		}
		return _instance;
	}
	
	public void recordActivity() {
		_last_activity = System.currentTimeMillis();
	}
	
	@Override
	public void started() {
		_last_activity = 0;
	}

	@Override
	public void stopped() {
		_last_activity = 0;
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
		// With a stamp of 0 the difference is the whole current epoch time, so this is true; at
		// exactly 1000 ms neither idle nor active holds.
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
		if ( System.currentTimeMillis() - _last_activity < 1000 ) {
			return true;
		}
		return false;
	}

	private final Set<String> _blank_result = new HashSet<String>();
	@Override
	public Set<String> waitingOn() {
		return _blank_result;
	}

}
