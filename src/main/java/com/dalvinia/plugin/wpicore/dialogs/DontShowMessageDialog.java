package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * The DontShowMessageDialog is a message box with an OK button and a checkbox
 * to set the 'do not show message again' state of the message.
 * 
 */
public abstract class DontShowMessageDialog extends RememberChoiceDialog {

	public DontShowMessageDialog(Shell parentShell, String message) {
		super(parentShell, message);
	}

	@Override
	protected String getRememberPrompt() {
		// Supplies the checkbox prompt text.
		return TextFactory.getText("DontShowMessage.remember");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only OK is created, and the superclass buttons are not added, so this dialog has no
		// Cancel.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
	}

	@Override
	protected int getDefaultMessageType() {
		// Information is the default message type unless a subclass overrides it.
		return IMessageProvider.INFORMATION;
	}

}
