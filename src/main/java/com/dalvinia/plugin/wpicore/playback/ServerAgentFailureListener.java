package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.util.TextFactory;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.swt.async.MessageDialogUpdate;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Shell;

/**
 * Monitor the loadtest and server agent, give warning in case of failure to
 * acquire data.
 */
public class ServerAgentFailureListener
		implements ServerMonitorConfigurationListener, iProcessListener {

	@Override
	public void configurationAdded(ServerMonitorConfiguration smc) {}

	@Override
	public void configurationRemoved(ServerMonitorConfiguration smc) {}

	@Override
	public void configurationStateChanged(ServerMonitorConfiguration smc) {
		// Warn once when the configuration becomes disabled, then stop listening.
		if (!smc.isEnabled() && _warned.compareAndSet(false, true)) {
			String message ;
			// _last_state holds the type of the most recent process event. Type 2 selects the
			// no-log message, and any other type, including the initial 0, selects the not-testing
			// one.
			if (_last_state.get() == 2) {
				message = "message_no_log";
			} else {
				message = "message_not_testing";
			}

			MessageDialogUpdate.openError(_shell,
				TextFactory.getText("ServerAgentFailure.title"),
				TextFactory.getText("ServerAgentFailure." + message)
			);

			destroy();
		}
	}

	@Override
	public void update(ProcessEvent pe) {
		// getAndSet records the new type and returns the previous one in a single step. The
		// warning is re-armed only when the type changes, so repeated events of one type produce
		// at most one warning.
		if ( _last_state.getAndSet(pe.getType()) != pe.getType() ) {
			// Reset warning, warn again if we see this process again and it
			// has experienced a failure.
			_warned.set(false);
		}

		switch(pe.getType()) {
		case 0:
		case 1:
			break;
		case 2:
			// A type 2 event below 100 percent keeps listening. At 100 it falls through to default
			// and unregisters.
			if ( pe.getPercentFinished() < 100) break;
		default:
			// Stop listening once the process has finished or reported any other state.
			destroy();
			break;
		}
	}

	/**
	 * This removes the listener from both sources that prepareListener registered it with.
	 */
	private void destroy() {
		LoadtestController.getInstance().removeListener(this);
		ServerMonitorConfigurationManager.INSTANCE.removeListener(this);
	}
	

	//////////////////////////////////////////////
	// Instance
	//////////////////////////////////////////////

	private ServerAgentFailureListener(Shell shell) {
		Assert.isNotNull(shell);
		_shell = shell;
	}
	
	private final AtomicBoolean _warned = new AtomicBoolean(false);
	private final AtomicInteger _last_state = new AtomicInteger(0);
	private final Shell _shell;
	
	//////////////////////////////////////////////
	// Static
	//////////////////////////////////////////////

	public static void prepareListener(Shell shell) {
		// No reference is returned, so the two registrations are the only holders, and destroy is
		// the only way out.
		ServerAgentFailureListener listener = new ServerAgentFailureListener(shell);

		LoadtestController.getInstance().addListener(listener);
		ServerMonitorConfigurationManager.INSTANCE.addListener(listener);
	}
}
