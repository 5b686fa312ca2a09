/*
 * Turns each replay warning into a Proceed/Cancel warning dialog. It remembers the warnings the
 * user chose to proceed past, so they are not asked again for the lifetime of this instance.
 */
package com.dalvinia.plugin.wpicore.verification;

import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayInvalidationListener;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;

class ReplayInvalidationPrompter extends ReplayInvalidationListener {
	
	public ReplayInvalidationPrompter(IShellProvider shell_provider) {
		_shell_provider = shell_provider;
	}
	
	/**
	 * Opens a dialog notifying the user of the replay warning. Proceeding suppresses
	 * further prompts for the same warning; anything else passes the failure on.
	 */
	@Override
	public void replayConditionFailed(String warning) {
		if (_supressed_messages.contains(warning)) return;
		MessageDialog md = new MessageDialog(
			_shell_provider.getShell(), 
			TextFactory.getText("ReplayInvalidationPrompter.title"), 
			null, 
			TextFactory.getText("ReplayInvalidationPrompter.message",new Object[] { warning,IDialogConstants.PROCEED_LABEL,IDialogConstants.CANCEL_LABEL }),
			MessageDialog.WARNING,
			new String[] { IDialogConstants.PROCEED_LABEL, IDialogConstants.CANCEL_LABEL }, 
			MessageDialog.CANCEL);
		// Proceed is button index 0, equal to Window.OK; Cancel (index 1, also the default) or
		// closing the dialog falls through to the parent handling.
		if (Window.OK == md.open()) _supressed_messages.add(warning);
		else super.replayConditionFailed(warning);
	}
	
	/**
	 * Keyed by the exact warning text, so a differently worded warning prompts again.
	 */
	private final Set<String> _supressed_messages = new HashSet<String>();
	private final IShellProvider _shell_provider;
}
