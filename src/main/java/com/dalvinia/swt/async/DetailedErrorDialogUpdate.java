/*
 * Opens a DetailedErrorDialog for the held error on the shell from the provider. It can be posted
 * to a display as a Runnable or run by AsyncUpdater as an update target, and both paths run the
 * same code.
 */
package com.dalvinia.swt.async;

import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.util.DetailedError;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.window.IShellProvider;

class DetailedErrorDialogUpdate implements Runnable, AsyncUpdateTarget {
	private final IShellProvider _shell_provider;
	private final DetailedError _error;
	
	public DetailedErrorDialogUpdate(IShellProvider shellProvider, DetailedError error) {
		Assert.isNotNull(shellProvider);
		_shell_provider = shellProvider;
		Assert.isNotNull(error);
		_error = error;
	}
	
	public void run() {
		// The shell is fetched from the provider when the dialog opens, not when the update is
		// built.
		new DetailedErrorDialog(_shell_provider.getShell(), _error).open();
	}

	public void execute() {
		run();
	}
}
