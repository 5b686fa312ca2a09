package com.dalvinia.plugin.wpicore.playback;

import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Custom dialog when a replay was successful.
 */
public class ReplaySuccessDialog extends DontShowMessageDialog {

	public ReplaySuccessDialog(IWorkbenchWindow window) {
		// The title key selects this dialog's texts.
		super(window.getShell(), "c.w.p.w.p.ReplaySuccessDialog");
	}

	/**
	 * A successful replay needs no follow-up action on OK.
	 */
	@Override
	protected void performOkAction() {
		// Nothing to do
	}
}
