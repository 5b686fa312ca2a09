package com.dalvinia.plugin.wpicore.editor.configuration;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editor.WPEditorInput;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

/**
 * This class displays the Replay settings in a dialog.
 * 
 */
public class ReplayConfigurationDialog extends Dialog
{
	private ReplayConfigurationPage _configPage;
	private static final int WIDTH = 400;
	private static final int HEIGHT = 300;

	// This is the associated WPE Editor instance.
	private IEditorPart _editor = null;

	/**
	 * Constructor for a Replay Configuration Dialog.
	 * 
	 * @param shell
	 *            the shell to render the dialog.
	 * @param editor
	 *            associated WPE editor part.
	 */
	public ReplayConfigurationDialog(Shell shell, IEditorPart editor)
	{
		super(shell);
		// Replaces the default shell style entirely, giving a resizable, application-modal window
		// with title and border.
		setShellStyle(SWT.TITLE | SWT.BORDER | SWT.RESIZE
				| SWT.APPLICATION_MODAL);
		_editor = editor;
	}

	/**
	 * Closes the dialog.
	 */
	public boolean close()
	{
		return super.close();
	}

	/**
	 * Configure the shell with the Title.
	 */
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		// Assumes the editor input is a WPEditorInput; the title is the dialog name, a space, then
		// the test case name.
		newShell.setText(TextFactory.getText("ReplayConfigDialog.name") + " "
				+ ((WPEditorInput) (_editor.getEditorInput())).getTcName());
	}

	/**
	 * Override of the create dialog area.
	 */
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		composite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// Gives the dialog an initial content size of 400 by 300.
		gridData.widthHint = WIDTH;
		gridData.heightHint = HEIGHT;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		composite.setLayoutData(gridData);
		// The page is created once and reused if the dialog area is built again.
		if (_configPage == null)
		{
			_configPage = new ReplayConfigurationPage(_editor, this);
		}
		_configPage.initialLayout(composite);
		parent.layout();
		return composite;
	}

	/**
	 * If the user pressed OK, let the configuration page apply its settings.
	 */
	protected void okPressed()
	{
		// The page applies its settings before super.okPressed closes the dialog, while its
		// widgets still exist.
		_configPage.okPressed();
		super.okPressed();
	}
}
