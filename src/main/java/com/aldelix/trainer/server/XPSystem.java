package com.aldelix.trainer.server;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.RedundantCounterDescriptor;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.windows.TaskKiller;
import com.dalvinia.windows.security.UserToken;
import com.dalvinia.windows.ui.WindowsUISupport;

import java.io.IOException;
import java.util.Arrays;

public class XPSystem extends WindowsSystem {
	XPSystem() {
		
	}
	@Override
	protected void loadNativeLibraries() {		
		// The WindowsSystem constructor calls this override before XPSystem's own constructor body
		// runs, so it must not use instance state. An UnsatisfiedLinkError here makes
		// createWindowsSystem move on to the next older class.
		System.loadLibrary("WinV51Tools");
	}
	@Override
	public ProcessKiller getProcessKiller() {
		return new TaskKiller();
	}
	/**
	 * 
	 * @return idle time of the system
	 * @throws IOException
	 */
	public final native long getSystemIdleTime() throws IOException;

	@Override
	protected CounterDescriptor getDefaultProcessorUtilizationCounter() {
		// init() registers this descriptor on the local monitor, so it pairs the local processor
		// counter with the inherited PDH one.
		return new RedundantCounterDescriptor(PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_LOCAL, super.getDefaultProcessorUtilizationCounter());
	}
	public static enum LogonType {
		BATCH(4),
		INTERACTIVE(2),
		NETWORK(3),	
		/**
		 * <p><code>LOGON32_LOGON_NETWORK_CLEARTEXT</code> logon - functions in the same manner as a <code>LOGON32_LOGON_NETWORK</code> logon, but the password for the user
		 * is sent over the wire as plaintext.</p>
		 */
		NETWORK_CLEARTEXT(8),
		/**
		 * <p>Allows the caller to clone its current token and specify new credentials for outbound connections. 
		 * The new logon session has the same local identifier but uses different credentials for other network connections.</p>
		 */
		NEW_CREDENTIALS(9),
		SERVICE(5),
		UNLOCK(7)
		;
		/**
		 * Passed unchanged to the native logonUser, so each value must equal the matching native
		 * logon constant.
		 */
		final int _native_type;
		LogonType(int native_type) {
			this._native_type=native_type;
		}
	}
	public static enum LogonProvider {
		DEFAULT(0),
		/**
		 * Use NT 5.0 style logon provider
		 */
		WINNT50(3),
		/**
		 * Use NT 4.0 style logon provider
		 */
		WINNT40(2)
		;
		final int _native_value;
		LogonProvider(int native_value) {
			this._native_value=native_value;
		}
	}
	private static native UserToken logonUser(String username, String domain, char[] password, int logonType, int logonProvider);
	/**
	 * <p>Attempts to log on a user to a local computer by using the given credentials.</p>
	 * 
	 * @param username
	 * @param domain
	 * @param password a terminating \0 character is appended before the call; the copy is cleared afterwards
	 * @param logonType
	 * @param logonProvider
	 * @return
	 */
	public UserToken logonUser(String username, String domain, CharSequence password, LogonType logonType, LogonProvider logonProvider){
		// The null-terminated copy is wiped in finally, even when the native call fails. An empty
		// password yields a single terminator.
		char[] szpasswd = getSZChars(password);
		try {
			return logonUser(username, domain, szpasswd, logonType._native_type, logonProvider._native_value);
		} finally {
			Arrays.fill(szpasswd, (char)0);
		}
	}
	private WindowsUISupport _ui_support;
	/**
	 * Provides UI-support interface that interacts with the Windows user
	 * @return
	 */
	public synchronized WindowsUISupport getUiSupport() {
		if (this._ui_support==null) {
			this._ui_support=WindowsUISupport.createInstance(this);
		}
		return this._ui_support;
	}
}
