/*
 * Warns that a chosen folder is not empty: the title area carries a warning title and message, and
 * the folder path appears in a label below. OK and Cancel come from TitleAreaDialog unchanged, so
 * callers read the result of open().
 */
package com.dalvinia.plugin.wpicore.dialogs;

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
 * The FolderNotEmptyDialog is a message box with OK and Cancel buttons
 * to show that folder is not empty.
 * 
 * To use this dialog, instantiate it with the potentially non-empty folder, and call open()
 * 
 */
public class FolderNotEmptyDialog extends TitleAreaDialog {
	private String _file;

	public FolderNotEmptyDialog(Shell shell, String file) {
		super(shell);
		_file = file;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control c = super.createContents(parent);
		setTitle(TextFactory.getText("Warning")); //$NON-NLS-1$
		setMessage(TextFactory.getText("Folder_is_not_empty"), //$NON-NLS-1$
			IMessageProvider.WARNING);
		return c;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
        // The superclass area composite holds the content; a BorderLayout wrapper holds a
        // one-column grid whose 20-pixel margins pad the message.
        Composite mainComposite = (Composite)super.createDialogArea(parent);

		Composite messageComposite = new Composite(mainComposite,SWT.NONE);
	    messageComposite.setLayout(new BorderLayout());


		Composite composite = new Composite(messageComposite,SWT.NONE);
		GridLayout layout = new GridLayout(1,false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		Composite labelsComposite = new Composite(composite,SWT.NONE);
		// The grid has two columns, though its one label spans both.
		labelsComposite.setLayout(new GridLayout(2,false));
		labelsComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Label fileLabel = new Label(labelsComposite, SWT.NONE);
		// The folder path stored at construction is inserted as the only argument of the localized
		// pattern.
		fileLabel.setText(TextFactory.getText("FolderNotEmptyDialog.warning_text", //$NON-NLS-1$
		new Object[] { _file }));
		fileLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		// Forces an immediate layout, so the label's size is known when the dialog computes its
		// initial size.
		composite.layout();

        return mainComposite;
	}
	
	/**
	 * Simply calls the superclass close.
	 */
	public boolean close() {
		return super.close();
	}
	
	/**
	 * Always empty; the visible heading is set in createContents instead.
	 */
	public String getTitle() {
		return ""; //$NON-NLS-1$
	}
}
