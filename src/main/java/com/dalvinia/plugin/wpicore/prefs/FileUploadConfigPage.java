/*
 * Manages the files held by UploadFileManager, listing each available file by its name relative to
 * UPLOAD_BASE. Buttons add files chosen in a file dialog, remove the selected files, reload the
 * list, and launch the dataset field wizard over the current files. Add and remove run in a
 * forked, cancellable ProgressMonitorDialog. Each collects only the paths it actually changed and
 * afterwards patches the viewer with those, so a cancel or failure part way through still shows
 * the files already handled. The dataset button is enabled only while the list has items, and the
 * remove button's state follows the list selection.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.plugin.wpicore.wizards.dataset.DatasetFieldCreationWizard;
import com.dalvinia.plugin.wpicore.wizards.dataset.DatasetFieldCreator;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.ControlSelectionEnabler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page implementation that displays and lets user manage 
 * the files available for upload.
 * @see UploadFileManager
 */
public class FileUploadConfigPage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage {
	
	public FileUploadConfigPage() {
		super(TextFactory.getText(LABEL_PREFIX + "title"),
				WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// Add and remove act on UploadFileManager at once, so the page offers no Defaults or Apply
		// button.
		noDefaultAndApplyButton();
	}
	
	@Override
	public void init(IWorkbench workbench) {
	}
	
	@Override
	protected Control createContents(Composite parent) {
		setMessage(TextFactory.getText(LABEL_PREFIX + "message"), NONE);
		Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new BorderLayout(4, 0));
		_viewer = new ListViewer(root);
		_viewer.getControl().setLayoutData(BorderLayout.CENTER);
		_viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Shows the path relative to the upload base rather than the full path.
				return ((FilePath)element).getNameRelativeTo(UploadFileManager.UPLOAD_BASE).toString();
			}
		});
		// The collection from getAvailableFiles becomes the viewer input, with one row per
		// element.
		_viewer.setContentProvider(new ArrayContentProvider());
		
		Composite button_bar = new Composite(root, SWT.NONE);
		RowLayout button_bar_layout = new RowLayout(SWT.VERTICAL);
		button_bar_layout.fill = true;
		button_bar.setLayout(button_bar_layout);
		button_bar.setLayoutData(BorderLayout.EAST);
		
		// Buttons: add, remove, refresh (e.g., in case files were removed manually), create dataset.
		Button button = new Button(button_bar, SWT.PUSH);
		button.setText(TextFactory.getText(LABEL_PREFIX + "add"));
		button.addSelectionListener(createAdditionListener());
		_remove_button = new Button(button_bar, SWT.PUSH);
		_remove_button.setText(TextFactory.getText(LABEL_PREFIX + "remove"));
		_remove_button.addSelectionListener(createRemoveListener());
		
		button = new Button(button_bar, SWT.PUSH);
		button.setText(TextFactory.getText(LABEL_PREFIX + "refresh"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent evt) {
				refresh();
			}
		});
		
		// Ties the remove button's enabled state to the viewer's selection.
		ControlSelectionEnabler.enableOnSelection(_viewer ,_remove_button);
		_dataset_create_button = new Button(button_bar, SWT.PUSH);
		_dataset_create_button.setText(TextFactory.getText(LABEL_PREFIX + "create_dataset"));
		_dataset_create_button.addSelectionListener(createDatasetCreatorListener());

		// The first fill of the list also sets the dataset button's state.
		refresh();
		return root;
	}
	
	/**
	 * Refresh the current file list.
	 */
	void refresh() {
		// Clears the selection before the input is replaced, so no stale selection remains.
		_viewer.setSelection(StructuredSelection.EMPTY);
		_viewer.setInput(UploadFileManager.getAvailableFiles());
		updateDatasetCreationButton();
	}
	
	/**
	 * Update the button state to match the current content -- we can't create datasets 
	 * without files to work from. 
	 */
	void updateDatasetCreationButton() {
		// Datasets are built from the listed files, so the button is enabled only when at least
		// one item is present.
		_dataset_create_button.setEnabled(_viewer.getList().getItemCount() > 0);
	}
	
	@Override
	public void dispose() {
		_viewer = null;
		super.dispose();
	}

	private SelectionListener createDatasetCreatorListener() {
		return new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent evt) {
				// The wizard receives each available file's relative name as bytes, using the
				// platform default charset from String.getBytes().
				DatasetFieldCreationWizard.launch(getShell(), new DatasetFieldCreator() {
					@Override
					public Iterator<byte[]> iterator() {
						return new Iterator<byte[]>() {
							@Override
							public void remove() {
								// The sequence is read-only, so removal is refused.
								throw new UnsupportedOperationException();
							}
							
							@Override
							public byte[] next() {
								return _it.next().getNameRelativeTo(UploadFileManager.UPLOAD_BASE).toString().getBytes();
							}
							
							@Override
							public boolean hasNext() {
								return _it.hasNext();
							}
							
							private final Iterator<FilePath> _it = _paths.iterator();
						};
					}
					@Override
					public int size() {
						return _paths.size();
					}
					
					// Fetched once when the creator is built. Both size() and every iterator read
					// this same collection.
					final Collection<FilePath> _paths = UploadFileManager.getAvailableFiles();
				});
			}
		};
	}
	
	/**
	 * Creates the listener for adding one or more files through the UploadFileManager.
	 */
	private SelectionListener createAdditionListener() {
		return new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent evt) {
				// SWT.MULTI allows several files at once. A null return means the dialog was
				// cancelled.
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
				if (dialog.open() == null)
					return;

				final ProgressMonitorDialog monitor_dlg = new ProgressMonitorDialog(getShell());
				monitor_dlg.setOpenOnRun(true);
				// getFileNames returns names relative to the filter path, so each file is rebuilt
				// from this directory.
				final String parent_path = dialog.getFilterPath();
				final String[] files = dialog.getFileNames();
				final Collection<FilePath> added = new ArrayList<FilePath>(files.length);
				try {
					// fork=true runs the import off the UI thread, so the overwrite prompt below
					// must go through syncExec. cancelable=true allows the monitor's cancel.
					monitor_dlg.run(true, true, new IRunnableWithProgress() {
						@Override public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							monitor.beginTask(TextFactory.getText(LABEL_PREFIX + "importing"), files.length);
							// Stays null until the user ticks "remember", then holds that yes or
							// no for every later conflict in this import. The anonymous Runnable
							// writes it, hence the holder.
							final AtomicReference<Boolean> remembered_response = new AtomicReference<Boolean>();
							for (int i = 0; i < files.length; ++i) {
								if (monitor.isCanceled())
									throw new InterruptedException();
								final String name = files[i];
								monitor.subTask(name);
								final File file = new File(parent_path, name);
								final boolean isNew = !UploadFileManager.willOverwriteOnImport(file);
								if (!isNew) {
									Boolean previous = remembered_response.get();
									// Starts from the remembered answer. With none remembered it
									// starts false and the prompt decides.
									final AtomicBoolean overwrite = new AtomicBoolean(Boolean.TRUE.equals(previous));
									if (previous == null) {
										evt.display.syncExec(new Runnable() {
											@Override public void run() {
												MessageDialogWithToggle toggle = MessageDialogWithToggle.openYesNoCancelQuestion(
														monitor_dlg.getShell(), 
														TextFactory.getText(LABEL_PREFIX + "import_replace_title"), 
														TextFactory.getText(LABEL_PREFIX + "import_replace", new Object[] {name}), 
														TextFactory.getText(LABEL_PREFIX + "import_replace_remember"), 
														false, null, null);
												int returnCode = toggle.getReturnCode();
												// Cancel also leaves overwrite false, so this file
												// is skipped and the next loop pass throws
												// InterruptedException.
												if (returnCode == IDialogConstants.CANCEL_ID) 
													monitor.setCanceled(true);
												overwrite.set(returnCode == IDialogConstants.YES_ID);
												if (toggle.getToggleState()) 
													remembered_response.set(overwrite.get());
											}
										});
									}
									// A declined overwrite still counts one unit of progress, so
									// the bar reaches the total.
									if (!overwrite.get()) {
										monitor.worked(1);
										continue;
									}
								}
								try {
									FilePath added_file = UploadFileManager.addFile(file);
									// Only new files are collected for the viewer; a replaced file
									// is not appended again.
									if (isNew)
										added.add(added_file);
								} catch (IOException e) {
									Debug.log.out("FileUploadConfigPage - error importing file " + file, e);
									// An IOException stops the remaining files and is reported
									// below through the wrapped cause.
									throw new InvocationTargetException(e);
								}
								monitor.worked(1);
							}
							monitor.done();
						}
					});
				} catch (InterruptedException e) {
					// Stopped by user
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					// Falls back to the wrapper itself when it carries no cause.
					if (cause == null)
						cause = e;
					MessageDialog.openError(getShell(), TextFactory.getText(LABEL_PREFIX + "import_failure"), cause.toString());
				}
				// Runs after success, cancel or failure alike. For example, if the second of three
				// files fails, only the first is appended.
				_viewer.add(added.toArray());
				updateDatasetCreationButton();
			}
		};
	}
		
	/**
	 * Creates the listener for removing the selected files through the UploadFileManager.
	 */
	private SelectionListener createRemoveListener() {
		return new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent event) {
				final ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
				dialog.setOpenOnRun(true);
				// The selection is read on the UI thread before forking, because SWT widgets
				// cannot be read from the worker thread.
				final IStructuredSelection selection = (IStructuredSelection)_viewer.getSelection();
				final Collection<FilePath> removed = new ArrayList<FilePath>(selection.size());
				try {
					dialog.run(true, true, new IRunnableWithProgress() {
						@Override public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							monitor.beginTask(TextFactory.getText(LABEL_PREFIX + "removing"), selection.size());
							for (Iterator it = selection.iterator(); it.hasNext(); ) {
								if (monitor.isCanceled())
									throw new InterruptedException();
								FilePath file = (FilePath)it.next();
								try {
									UploadFileManager.removeFile(file);
								} catch (IOException e) {
									Debug.log.out("FileUploadPage - error removing file " + file, e);
									throw new InvocationTargetException(e);
								}
								// Recorded only after removeFile returned without error, so the
								// viewer drops just the files actually deleted.
								removed.add(file);
								monitor.worked(1);
							}
							monitor.done();
						}
					});
				} catch (InterruptedException e) {
					// Stopped by user
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause == null)
						cause = e;
					MessageDialog.openError(getShell(), TextFactory.getText(LABEL_PREFIX + "remove_failure"), cause.toString());
				}
				// Removes only the processed files from the list. Those left after a cancel or
				// failure stay visible.
				_viewer.remove(removed.toArray());
				updateDatasetCreationButton();
			}
		};
	}
		
	/** 
	 * List showing the files that are currently available for upload.
	 */
	ListViewer _viewer;
	/**
	 * Reference to the button needing managed for the selection state.
	 */
	Button _remove_button;
	private Button _dataset_create_button;
	
	/**
	 * Prefix for every TextFactory key used by this page.
	 */
	private static final String LABEL_PREFIX = "FileUploadConfigPage.";
}
