/*
 * Wizard page for choosing where to write a backup copy of the repository, defaulting to a
 * "-backup.wpt" file next to the repository file. A skip checkbox, built in either the plain or
 * the toolkit form of the page, completes the page without a file. Otherwise the chosen file must
 * not be the repository file itself. getFileName returns null while the backup is skipped.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.util.TextFactory;
import com.dalvinia.jface.SimpleMessageProvider;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.events.ControlEnableSynchronizer;

import java.io.File;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.TableWrapData;

class RepositoryBackupPage extends FileSelectionPage
{
	public RepositoryBackupPage(String name, FormToolkitCreator creator,
				WptRepository repo)
	{
		super(name, creator);
		_repo = repo;
		setWarnIfFileExists(true);
		setFileReadOnly(false);
		configureDefaultFileName();
		setDefaultFileExtension(".wpt");
	}	
	
	@Override
	protected Control createPlainControl(Composite control)
	{
		Composite parent = (Composite)super.createPlainControl(control);
		_skip_button = new Button(parent, SWT.CHECK );
		_skip_button.setText(TextFactory.getText("RepositoryBackupPage.skip"));
		configureSkipButton();
		return parent;
	}		

	@Override
	protected Form createToolkitControl(Composite control)
	{
		Form form = super.createToolkitControl(control);
		_skip_button = _toolkit_creator.getToolkit().createButton(form.getBody(),
				TextFactory.getText("RepositoryBackupPage.skip"),
				SWT.CHECK );
		configureSkipButton();
	
		return form;
	}	
	
	private void configureSkipButton()
	{
		_skip_button.setLayoutData(new TableWrapData(128, 16));
		_skip_button.setSelection(false);
		ControlEnableSynchronizer.oppose(_skip_button, _file_entry_section, true);
		_skip_button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Skipping clears any message and lets the page finish. Unticking reruns the file
				// check so its warning and page state return.
				if (_skip_button.getSelection())
				{
					restoreDefaultMessage();
					setPageComplete(true);
				}
				else
					checkWarningForSelection();
			}
		});
	}
	
	@Override
	protected SimpleMessageProvider getWarningForSelection(File selected_file)
	{
		SimpleMessageProvider warning = null;
		if (_repo.getFile().equals(selected_file))
			warning = new SimpleMessageProvider(TextFactory.getText("RepositoryBackupPage.error_same_file"),
					WizardPage.ERROR);
		else
			warning = super.getWarningForSelection(selected_file);
		// The page completes with no warning or one below ERROR level. So a same-file error or an
		// error from the superclass blocks it, while lower-level warnings do not.
		setPageComplete(warning == null || (warning.getMessageType() < WizardPage.ERROR));
		return warning;
	}
	
	private void configureDefaultFileName()
	{
		// Strips the last extension and adds the suffix in the same folder: shop.wpt becomes
		// shop-backup.wpt, and a name without a dot just gets the suffix.
		File backupfile = _repo.getFile();
		String filename = backupfile.getName();
		int ext = filename.lastIndexOf('.');
		if (ext >= 0)
			filename = filename.substring(0, ext);
		filename += "-backup.wpt";
		backupfile = new File(backupfile.getParentFile(), filename);
		setFileName(backupfile.getAbsolutePath());		
	}
	
	@Override
	public String getFileName()
	{
		String ret = null;
		// Before any controls exist, the superclass value is returned; once the skip box is
		// ticked, null is returned.
		if (_skip_button == null || !_skip_button.getSelection())
			ret = super.getFileName();
		return ret;
	}
	
	Button _skip_button;
	private final WptRepository _repo;
}
