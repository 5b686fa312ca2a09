/*
 * Shows a modal error dialog when a repository cannot be opened. The constructor stores the path
 * and an int reason. createDialogArea uses the reason to pick one lead-in message: 3 and 4 each
 * have their own text, and any other value gets the general open-failure text. createContents sets
 * the title and an ERROR message once JFace has built the title area. The buttons are the standard
 * JFace ones.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * NavigatorDialog
 */
public class NavigatorDialog extends TitleAreaDialog
{
	/**
	 * Same debug key as NavigatorCloseDialog, so the one setting controls logging in both classes.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("NavigatorDialog.progress");

	private String _repositoryName;
	/**
	 * Only the values 3 and 4 get their own wording; every other value shares the general message.
	 */
	private int _reason;

	public NavigatorDialog(Shell parentShell, String pathname, int reason)
	{
		super(parentShell);
		// Same modal, always-on-top, resizable shell as NavigatorCloseDialog.
		int shellstyle = SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.ON_TOP;
		setShellStyle(shellstyle);
		_repositoryName = pathname;
		_reason = reason;
	}

	protected Control createContents(Composite parent)
	{
		Control contents = super.createContents(parent);
		setTitle(TextFactory.getText("Open_Failure"));
		// The title area shows this summary with an ERROR icon; the detail goes in the body label.
		setMessage(TextFactory.getText("NavigatorDialog.open_failure_title"), IMessageProvider.ERROR);
		return contents;
	}

	protected Control createDialogArea(Composite parent)
	{
		if(_debug_progress)
			Debug.log.out("NavigatorDialog.createDialogArea() -");

		// Dialog body

		Composite dialog_area = (Composite)super.createDialogArea(parent);

		// Bring the dialog to the user's attention
		Shell shell = parent.getShell();
		shell.setActive();
		shell.forceActive();

		// open waits until the dialog closes, even though this is set while the contents are being
		// built.
		setBlockOnOpen(true);
		
		// Stacked panels to allow vertical centering

		Composite border_panel = new Composite(dialog_area, SWT.NONE);
		border_panel.setLayout(new BorderLayout());
		
		Composite margin_panel = new Composite(border_panel, SWT.NONE);
		GridLayout gl_margin_panel = new GridLayout(1, false);
		gl_margin_panel.marginHeight = 20;
		gl_margin_panel.marginWidth = 20;
		margin_panel.setLayout(gl_margin_panel);
		
		Composite center_panel = new Composite(border_panel, SWT.NONE);
		GridLayout gl_center_panel = new GridLayout(1, false);
		center_panel.setLayout(gl_center_panel);
		center_panel.setLayoutData(BorderLayout.CENTER);
		
		// Lead-in message; reason 3 is a future version, 4 an obsolete one
		Label message_1 = new Label(center_panel, SWT.NONE);
		message_1.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		// Example: reason 4 with path "x.wpt" shows the obsolete-version text with "x.wpt"
		// inserted. Reason 0 shows the general open-failure text with the same path.
		if(_reason == 3)
			message_1.setText(TextFactory.getText("NavigatorDialog.future_version", new Object[] {_repositoryName}));
		else if(_reason == 4)
			message_1.setText(TextFactory.getText("NavigatorDialog.obsolete_version", new Object[] {_repositoryName}));
		else
			message_1.setText(TextFactory.getText("NavigatorDialog.open_failure", new Object[] {_repositoryName}));

		// Lays out the margin panel once after the label is added.
		margin_panel.layout();

		return dialog_area;
	}

	public boolean close()
	{
		if(_debug_progress)
			Debug.log.out("NavigatorDialog.close() -");
		return super.close();
	}
}
