package com.dalvinia.plugin.wpicore.status;

import com.aldelix.util.TextFactory;
import com.dalvinia.repository.OpenProgressListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.text.NumberFormatter;

import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Presents a status panel for opening a series of files from a repository.
 * Uses {@link OpenProgressListener} to listen to file events and controls the bars.
 *
 */
public class FileOpenStatusPanel extends Composite implements OpenProgressListener {

	/**
	 * Constructor
	 */
	public FileOpenStatusPanel(Composite parent, Font font) {
		super(parent, SWT.NONE);
		final GridData labelLayout;

		{
			GridLayout gridLayout = new GridLayout(2, false);
			this.setLayout(gridLayout);
		}
		// Instance the title
		Label openTitle = new Label( this, SWT.CENTER );
		openTitle.setText( TextFactory.getText("FileOpenStatus.title") );
		openTitle.setFont( font );
		{// line 1
			GridData openTitleLayout = new GridData( GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER );
			openTitleLayout.horizontalSpan = 2; // fill width of container
			openTitle.setLayoutData( openTitleLayout );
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
			_total_status_label = new Label( this, SWT.LEFT );
			_total_status_label.setText( TextFactory.getText("FileOpenStatus.label.files",0,0) + "  ");
			_total_status_label.setLayoutData( labelLayout );
			// Kept unformatted so fileProgress can fill in current and total on each event.
			_total_status_label_raw = TextFactory.getText("FileOpenStatus.label.files");
		}
		{// 2
			_total_progress = new ProgressBar(this, SWT.SMOOTH | SWT.HORIZONTAL);
			_total_progress.setMinimum( 0 );
			// A maximum of 1 with selection 0 shows an empty bar until the first progress event
			// supplies real bounds.
			_total_progress.setMaximum( 1 );
			_total_progress.setSelection(0);
			_total_progress.setLayoutData( progressLayout );
		}
		{// openBytesProgress
			// This label is local and never updated again. Byte progress is shown only by
			// _file_progress.
			final Label _bytes_label = new Label( this, SWT.LEFT );
			_bytes_label.setText( NumberFormatter.formatAsBytesString(""));
			_bytes_label.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER ) );
		}
		{// 4
			_file_progress = new ProgressBar(this, SWT.SMOOTH | SWT.HORIZONTAL);
			_file_progress.setMinimum( 0 );
			_file_progress.setMaximum( 1 );
			_file_progress.setSelection( 0 );
			_file_progress.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		}
		// Registers in the constructor, so events may arrive as soon as the panel exists. All
		// callbacks touch widgets only through AsyncUpdater.
		RepositoryManager.getInstance().addOpenProgressListener( this );
	}

	@Override
	public void fileProgress(int current, int total) {
		// Boxed for MessageFormat. With current 3 and total 10, {0} becomes 3 and {1} becomes 10.
		Object args[] = new Object[]{ Integer.valueOf( current ), Integer.valueOf(total) };
		final String text = MessageFormat.format( _total_status_label_raw, args );
		_updater.updateLabel( _total_status_label, text );
		_updater.updateProgress( _total_progress, current, total );
	}

	/**
	 * Both values are divided by 1000 using integer division, and the cast to int applies to
	 * total_bytes after dividing. For example, 2500 and 2000000 become 2 and 2000.
	 */
	@Override
	public void openBytesProgress(int current_percent, long total_bytes) {
		// Update to UI
		_updater.updateProgress( _file_progress, (current_percent)/1000, (int)(total_bytes/1000) );
		// Gives other threads a chance to run after each progress event.
		Thread.yield();
	}

	@Override
	public void fileError(Repository repo, IOException ioe) {
	}

	private Label _total_status_label; // status and count
	private String _total_status_label_raw; // raw form with text {0}, {1} placeholder
	private ProgressBar _total_progress; // total progress in terms of number of files, not bytes.
	private ProgressBar _file_progress; // single file progress in terms of bytes.
	private AsyncUpdater _updater = AsyncUpdater.getInstance();

}
