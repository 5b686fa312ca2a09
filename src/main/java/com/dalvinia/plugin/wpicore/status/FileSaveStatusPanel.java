package com.dalvinia.plugin.wpicore.status;

import com.aldelix.util.TextFactory;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.async.AsyncUpdater;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * A UI component showing a progress bar during the saving of scheduled files to local file system.
 * Uses messages from a {@link FileSaveStatusActivator} to operate, which it also is a member of.
 * Also displays the file name of the current file being saved.
 * Displays a file count for the number of files scheduled for saving, and the number already saved.
 *
 * @see StatusView
 *
 */
public class FileSaveStatusPanel extends Composite {

	/**
	 * Constructor
	 */
	public FileSaveStatusPanel(Composite parent, Font font, FileSaveStatusActivator provider ) {
		super(parent, SWT.NONE);
		this._activator = provider;
		final GridData labelLayout;

		{
			GridLayout gridLayout = new GridLayout(2, false);
			this.setLayout(gridLayout);
		}
		// Instance the title
		Label saveTitle = new Label( this, SWT.CENTER );
		saveTitle.setText( TextFactory.getText("FileSaveStatus.title") );
		saveTitle.setFont( font );
		{// line 1
			GridData saveTitleLayout = new GridData( GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER );
			saveTitleLayout.horizontalSpan = 2; // fill width of container
			saveTitle.setLayoutData( saveTitleLayout );
		}
		{// line 2
			labelLayout = new GridData( GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER );
			labelLayout.grabExcessHorizontalSpace = false;
			labelLayout.grabExcessVerticalSpace = false;
		}
		final GridData progressLayout = new GridData( GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER );
		progressLayout.grabExcessHorizontalSpace = true;
		progressLayout.grabExcessVerticalSpace = false;
		{// fileProgress
			// Parsed once. getTotalStatusText fills {0} with completed and {1} with scheduled.
			_total_status_label_raw = new MessageFormat( TextFactory.getText("FileSaveStatus.label.files") );
			_total_status_label = new Label( this, SWT.LEFT );
			_total_status_label.setText( getTotalStatusText());
			_total_status_label.setLayoutData( labelLayout );
		}
		{// 2
			// Because of the INDETERMINATE style, configureProgressBar hides the bar once all
			// scheduled files are saved.
			_total_progress = new ProgressBar(this, SWT.SMOOTH | SWT.HORIZONTAL | SWT.INDETERMINATE );
			_total_progress.setMinimum( 0 );
			configureProgressBar();
			_total_progress.setLayoutData( progressLayout );
		}
		{// filename
			_active_file  = new Label( this, SWT.LEFT );
			_active_file.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false, 2, 1 ) );
		}
		_updater = AsyncUpdater.getInstance();
	}


	/**
	 *
	 * @return Human readable string representing the progress of scheduled to completed files.
	 */
	String getTotalStatusText() {
		// Reads the activator's counters without locking. fileCountUpdated calls this while
		// holding the activator lock. With 3 completed of 5 scheduled, {0} is 3 and {1} is 5.
		return _total_status_label_raw.format( new Object[]{ _activator._completed, _activator._scheduled } );
	}

	/**
	 * Updates labels relating to the currently saving file
	 * @param repository currently saving
	 */
	void currentlySaving( WptRepository repository ) {
		// The new text is posted through AsyncUpdater rather than set directly on the label.
		_updater.updateLabel( _active_file , repository.getFilePath() );
	}

	/**
	 * Update the progress bars.
	 */
	void configureProgressBar() {
		// With 5 scheduled and 3 completed, the maximum becomes 5 and the selection becomes 3.
		_total_progress.setMaximum( _activator._scheduled );
		_total_progress.setSelection( _activator._completed );
		// An indeterminate bar shows no count, so it is hidden once all scheduled files are saved.
		if( ( _total_progress.getStyle() & SWT.INDETERMINATE ) == SWT.INDETERMINATE ){
			_total_progress.setVisible( _activator._completed != _activator._scheduled );
		}
	}

	/**
	 * Refreshes the file count label and progress bar on the UI thread.
	 */
	void fileCountUpdated() {
		// asyncExec lets the activator's synchronized callers return without waiting for the UI
		// thread. The runnable then takes the activator lock to read a consistent completed and
		// scheduled pair.
		getDisplay().asyncExec( new Runnable(){

			@Override
			public void run() {
				synchronized( _activator )
				{
					_total_status_label.setText( getTotalStatusText() );
					configureProgressBar();
					// "Done." replaces the file name only when every scheduled file is saved.
					if( _activator._scheduled == _activator._completed )
					{
						_active_file.setText( TextFactory.getText("Done.") );
					}
					// Every refresh may start the delayed switch back to the memory panel. The
					// activator does so only when completed equals scheduled.
					_activator.updateViewVisibility( getDisplay() );
				}
			}} );

	}

	/**
	 * Instance field label displaying the currently saving file's name.
	 */
	final Label _active_file;
	/**
	 * Instance field label displaying N of T for UI.
	 */
	final Label _total_status_label;
	/**
	 * Text that can be formatted with the {@link MessageFormat} class. This text contains
	 * placeholders {0} and {1} where a status number and status total should be filled in.
	 *
	 * @see #getTotalStatusText()
	 */
	private final MessageFormat _total_status_label_raw;
	/**
	 * ProgressBar, total progress in completed files of totals scheduled files.
	 */
	private final ProgressBar _total_progress; // total progress

	private AsyncUpdater _updater; // for updates to displayed filename
	/**
	 * FileSaveListener, manager of X of Y for model.
	 */
	final FileSaveStatusActivator _activator;
}
