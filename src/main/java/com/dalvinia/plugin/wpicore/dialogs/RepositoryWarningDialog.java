/*
 * A modal warning dialog that lets the user choose a new .wpt file for a repository and, on OK,
 * schedules a save of the repository into that file. While the save is pending, the button bar is
 * disabled and a wait cursor is shown; a save listener restores both when a save completes. When
 * the save operation finishes, the repository is taken out of the observed repository list, made
 * writable, pointed at the new file and added back, and only then does the dialog close. With no
 * file chosen, OK closes immediately without saving.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.TextFactory;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveCompletionOperation;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.RepositorySaveManager;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.WptRepositorySaveOperation;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.async.AsyncUpdater;

import java.io.File;

import org.apache.commons.collections.ObservableList;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RepositoryWarningDialog
       extends TitleAreaDialog
       implements SelectionListener
{
	private WptRepository          _repository;
	
	// Save UI
	private Button                 _change;
	/**
	 * Null until the user picks a file with the Change button; while null, OK closes without
	 * saving.
	 */
	private File                   _file; 
	private ValidatedText          _fileText;
	
	
	public RepositoryWarningDialog (Shell parent, WptRepository repo)
	{
		super(parent);
		
		// SWT.CLOSE is not in the style, so the title bar offers no close button and the dialog is
		// left through its buttons.
		setShellStyle(SWT.TITLE | SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL);
		
		_repository = repo;
	}
	
	@Override
	protected Control createContents(Composite parent)
    {
		Control       result = super.createContents(parent);
		
		setTitle(TextFactory.getText("Warning"));
		setMessage(TextFactory.getText("RepoWarningDialog.message"), IMessageProvider. WARNING);
		
		return result;
    }

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite         dialog = (Composite) super.createDialogArea(parent);
		
		Composite       composite = new Composite(dialog, SWT.NONE);
		GridLayout      gl_composite = new GridLayout(2, false);
		composite.setLayout(gl_composite);
		GridData        gd_composite = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd_composite);
		
		Label label = new Label(composite, SWT.NONE);
		// Spans both grid columns; the second label and the Change button then share one row.
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		label.setText(TextFactory.getText("RepoWarningDialog.line1", new Object[]{_repository.getShortName()}));
		
		Label label_1 = new Label(composite, SWT.NONE);
		label_1.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		label_1.setText(TextFactory.getText("RepoWarningDialog.line2"));
		
		_change = new Button(composite, SWT.PUSH);
	    String title = TextFactory.getText("Change");
	    _change.setText(title);
	    _change.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
	    _change.addSelectionListener(this);
	    
		// Read-only, so the path changes only through the Change button's file dialog.
		_fileText = new ValidatedText(composite, SWT.BORDER | SWT.READ_ONLY);
		_fileText.setText("");
		_fileText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		
		composite.layout();
		
		return dialog;
	}
	
	
	public String getTitle()
    {
		return "";
    }
	
	/**
	 * Calls super.okPressed() directly, because this class's own okPressed would schedule another
	 * save rather than close.
	 */
	void saveCompleted()
	{
		// When the save has completed, it is safe to exit this dialog
		super.okPressed();
	}
	
	@Override
	protected void okPressed()
	{
		if (_file != null)
		{
			final RepositorySaveListener	listener;
			final RepositorySaveManager		manager;
			
			manager = RepositoryManager.getInstance().getSaveManager();
			
			// Setup the Save in progress UI
			final Shell shell = getShell();
			// Captures the current enabled state of each button so restore() can put it back after
			// the save.
			final ControlEnableState	button_state = ControlEnableState.disable(getButtonBar());

			shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
			
			listener = new RepositorySaveListener()
			{
				public void saveCompleted(int numRemaining)
				{
					// Widget updates go through AsyncUpdater with the shell instead of touching
					// the cursor and buttons directly from the save callback.
					AsyncUpdater.asyncIfNotDisposed
					(
						shell, 
						new Runnable()
						{
							public void run()
							{
								// Remove the UI now that we are done with it
								shell.setCursor(null);
								
								button_state.restore();								
							}
					    }
					);
					// The listener removes itself, so it reacts to only one completed save.
					manager.removeSaveListener(this);
				}
				
				public void saveScheduled(int numScheduled)
						{  }

				public void saveStarted(WptRepository repository)
				{ }

			};
			manager.addSaveListener(listener);
			
			// Copied into a final local so the completion callback captures the file chosen at the
			// time OK was pressed, even if _file changes later.
			final File     into = _file;
			// Schedule the save; once saved, the repository is switched to the new file
			manager.scheduleSave
			(
				new WptRepositorySaveOperation
				(
					_repository, 
					into,
					new RepositorySaveCompletionOperation()
					{
						/* (non-Javadoc)
						 * @see com.dalvinia.repository.RepositorySaveCompletionOperation#repositorySaved(com.dalvinia.repository.WptRepository)
						 */
						@Override
						public void repositorySaved
						(
							WptRepository		repository
						)
						{
							// The listener is removed here as well, whichever of the two callbacks
							// runs first.
							manager.removeSaveListener(listener);
							
							ObservableList		repositories = RepositoryManager.getInstance().getRepositoryList();
							
							// The repository is removed before its source and flags change and is
							// added back afterwards, so list observers see it leave and return
							// with the new settings.
							repositories.remove(repository);
							
							repository.setReadOnly(false);
							repository.setSaveOnShutdownClose(true);
							repository.setSource(into);
							
							repositories.add(repository);
							
							saveCompleted();
						}
						
					},
					null
				)
			);
			
		}
		else
			// No save required
			super.okPressed();
	}
	
	@Override
	public void widgetSelected(
		SelectionEvent event
	)
	{
		if (event.getSource() == _change)
		{
			FileDialog      dialog = new FileDialog(getShell(), SWT.SAVE);
			
			dialog.setText(TextFactory.getText("RepoWarningDialog.save_dialog_title"));
			dialog.setFilterExtensions(new String[]{"*.wpt"});
			
			String        filename = dialog.open();
			
			// The file dialog returns null on cancel; null and empty results leave the current
			// choice unchanged.
			if (filename != null && !filename.equals(""))
			{
				_file = new File(filename);
				
				_fileText.setText(_file.getAbsolutePath());
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) 
	{
	}
}
