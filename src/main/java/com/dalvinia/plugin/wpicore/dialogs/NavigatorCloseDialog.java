/*
 * Shows a modal error dialog after a repository fails to save, and lets the user pick Save As,
 * Cancel or Close without saving. createContents builds the title area through JFace, then sets
 * the title and an error message that includes the text from setErrorDetail when one was given, so
 * setErrorDetail has to be called before the dialog is opened. createDialogArea adds two labels
 * that name the repository. buttonPressed sends OK to okPressed, which raises the flag the caller
 * reads through isSaveRequested once open returns. The YES id discards the repository through
 * RepositoryManager and returns CANCEL.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * NavigatorCloseDialog
 */
public class NavigatorCloseDialog extends TitleAreaDialog
{
	/**
	 * Read once when the class loads, under the same key NavigatorDialog uses, so one debug
	 * setting turns on progress logging for both dialogs.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("NavigatorDialog.progress");

	private WptRepository _repository;
	/**
	 * Stays null unless setErrorDetail is called; null picks the message that has no detail.
	 */
	private String _error_detail = null;
	/**
	 * Only okPressed sets this. It stays false after Cancel, after the window close box and after
	 * the Close button.
	 */
	private boolean _saveRequested = false;

	public NavigatorCloseDialog(Shell parentShell, WptRepository repository)
	{
		super(parentShell);
		// APPLICATION_MODAL blocks input to every other window of the application, and ON_TOP
		// keeps the dialog above them.
		int shellstyle = SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.ON_TOP;
		setShellStyle(shellstyle);
		_repository = repository;
	}

	public void setErrorDetail(String error)
	{
		_error_detail = error;
	}

	protected Control createContents(Composite parent)
	{
		Control contents = super.createContents(parent);
		setTitle(TextFactory.getText("Save_Failure"));
		String message;
		if(_error_detail != null)
			message = TextFactory.getText("Unable_to_save_file_X", new Object[] {_error_detail});
		else
			message = TextFactory.getText("Unable_to_save_file");
		// Must follow super.createContents, because the title area that shows the message and its
		// ERROR icon exists only after that call.
		setMessage(message, IMessageProvider.ERROR);
		return contents;
	}

	protected Control createDialogArea(Composite parent)
	{
		if(_debug_progress)
			Debug.log.out("NavigatorCloseDialog.createDialogArea() -");

		// Dialog body

		Composite dialog_area = (Composite)super.createDialogArea(parent);

		// Bring the dialog to the user's attention
		Shell shell = parent.getShell();
		// setActive and then forceActive raise the dialog even when another window has focus.
		shell.setActive();
		shell.forceActive();

		// JFace creates the contents before open decides whether to block, so open still waits for
		// the dialog to close and then returns its code.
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
		// Goes in the BorderLayout centre region, so the single-column message stack is centred in
		// the space left by the border panel.
		center_panel.setLayoutData(BorderLayout.CENTER);
		
		// Lead-in message
		Label message_1 = new Label(center_panel, SWT.NONE);
		message_1.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		// Inserts the repository's short name into the localized close-failure text.
		message_1.setText(TextFactory.getText("NavigatorClose.close_failure", new Object[] {_repository.getShortName()}));

		// Save option message
		Label message_2 = new Label(center_panel, SWT.NONE);
		message_2.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		message_2.setText(TextFactory.getText("NavigatorClose.save_option"));

		// Forces margin_panel to be laid out once at build time.
		margin_panel.layout();

		return dialog_area;
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
	{
		// The OK button gets the Save As text in place of the label passed in. Every other id, YES
		// included, keeps the label it was given.
		if(id == IDialogConstants.OK_ID)
		{
			Button save_button = super.createButton(parent, id, TextFactory.getText("Save_As..."), defaultButton);
			save_button.setEnabled(true);
			return save_button;
		}
		else if(id == IDialogConstants.YES_ID)
			return super.createButton(parent, id, label, defaultButton);
		return super.createButton(parent, id, label, defaultButton);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Save As is the default button, so pressing Enter takes the save path.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		Button cancel = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// While the workbench is shutting down, Cancel is disabled and the user must either save
		// or close without saving.
		cancel.setEnabled(!PlatformUI.getWorkbench().isClosing());
		// The "Close" button uses id 2
		createButton(parent, IDialogConstants.YES_ID, TextFactory.getText("Close"), false);
	}

	@Override
	protected void buttonPressed(int id)
	{
		// Ids other than OK, CANCEL and YES do nothing, and the dialog stays open.
		if(IDialogConstants.OK_ID == id)
			okPressed();
		else if(IDialogConstants.CANCEL_ID == id)
			cancelPressed();
		else if(IDialogConstants.YES_ID == id)
		{
			// The repository is closed before the return code is set. Cancel and Close therefore
			// both return CANCEL with isSaveRequested false, and the code alone does not tell them
			// apart.
			RepositoryManager.getInstance().closeWithoutSave(_repository);
			setReturnCode(Dialog.CANCEL);
			close();
		}
	}

	public boolean close()
	{
		if(_debug_progress)
			Debug.log.out("NavigatorCloseDialog.close() -");
		return super.close();
	}

	protected void okPressed()
	{
		// The flag is set before close, so it can be read as soon as open returns OK.
		_saveRequested = true;
		setReturnCode(Dialog.OK);
		close();
	}

	public boolean isSaveRequested()
	{
		return _saveRequested;
	}
}
