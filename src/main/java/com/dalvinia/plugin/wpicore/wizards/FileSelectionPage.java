/*
 * Extends the text page with a row holding a label, a file-name field and a Browse button, built
 * either plainly or with the forms toolkit. The dialog style (open or save), the warn-if-exists
 * flag and the complete-when-present flag each drive a Modify listener on the field. Setters store
 * their value and re-sync those listeners once the field exists, and creation attaches them before
 * the initial name is set. runFileOperation reads the chosen name and runs a caller's operation on
 * it under the container's progress support.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.aldelix.util.TextFactory;
import com.dalvinia.jface.SimpleMessageProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class  FileSelectionPage extends PlainTextWizardPage{
	
	public FileSelectionPage(final String title, final FormToolkitCreator toolkit_creator){
		
		super(title,toolkit_creator);
		// Defaults to save style, so existence warnings can be enabled; no listener is touched yet
		// because _file_name is still null.
		setFileReadOnly(false);
	}
	
	public void setFileReadOnly(final boolean file_read_only){
		
		if(file_read_only)
			_dialog_style = SWT.OPEN;
		else
			_dialog_style = SWT.SAVE;
		if(_file_name != null)
			updateWarnIfFileExistsListener();
	}
	
	public boolean isFileReadOnly(){
		
		// True only for the open style, since OPEN and SAVE are the only two styles this class
		// assigns.
		return (_dialog_style & SWT.SAVE) == 0;
	}
	
	public File runFileOperation(final FileProcessingOperation op){
		
		String errormessage = null;
		// The runnable cannot assign a local, so its result comes back through this holder.
		final AtomicReference<File> result = new AtomicReference<File>();
		try{
			// Read here on the UI thread; with fork set to true the runnable runs on another
			// thread, where widget access would fail.
			final String filename = getFileName();
			getContainer().run(true, false,new IRunnableWithProgress(){
			@Override
			public void run(final IProgressMonitor monitor) throws InvocationTargetException,InterruptedException{
				
				monitor.beginTask(op.getTaskName(),IProgressMonitor.UNKNOWN);
				try{
					result.set(op.process(filename));
				}catch(final InvocationTargetException | InterruptedException e ){
					throw e;
				}catch(final Exception e){
					// Other exceptions are wrapped so run's signature accepts them; the outer
					// catch then handles every failure alike.
					throw new InvocationTargetException(e);
				}
				monitor.done();
			}
		});
		}catch(final Exception e){
			// On failure the operation supplies the page error text and the method returns null;
			// on success errormessage stays null and clears any earlier error.
			errormessage = String.valueOf(op.getErrorMessage(e));
			result.set(null);
		}
		setErrorMessage(errormessage);
		return result.get();
		
	}
	
	@Override
	protected Control createPlainControl(final Composite parent){
		
		final Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new TableWrapLayout());
		// The superclass creates the wrapping label and sets _text; the file row goes beneath it
		// in the same layout.
		final Control text = super.createPlainControl(composite);
		createTextWrapData(text, _suggested_height);
		createFileEntrySection(composite);
		_file_entry_section.setLayoutData(new TableWrapData(256, 16));
		
		return composite;
	}
	
	protected void createFileEntrySection(Composite parent){
		
		_file_entry_section = new Composite(parent, SWT.NULL);
		_file_entry_section.setLayout(new GridLayout(3,false));
		final Label file_label = new Label(_file_entry_section,SWT.LEFT);
		_file_name_label = file_label;
		file_label.setText(_file_name_label_text);
		file_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		createFileNameControl(_file_entry_section);
		// Listeners are attached before the initial name is set, so the Modify event from setText
		// already runs the existence check and the completeness update for that name.
		initFileNameListener();
		setSelectedFileName(_initial_name);
		
		_file_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final Button browse_button = new Button(_file_entry_section, SWT.PUSH);
		browse_button.setText(TextFactory.getText("Browse..."));
		attachBrowseListener(browse_button);
		browse_button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
	}
	
	protected void createFileNameControl(final Composite parent){
		
		_file_name = new Text(parent, SWT.BORDER);
	}
	
	@Override
	protected Form createToolkitControl(final Composite parent_composite){
		
		final Form form = super.createToolkitControl(parent_composite);
		final FormToolkit toolkit = _toolkit_creator.getToolkit();
		// Adds the file row to the form body, below the FormText the superclass placed there.
		createFileEntrySection(form.getBody(), toolkit);
		_file_entry_section.setLayoutData(new TableWrapData(256, 16));
		
		return form;
	}
	
	protected void createFileEntrySection(final Composite parent, final FormToolkit toolkit){
		
		_file_entry_section = toolkit.createComposite(parent);
		_file_entry_section.setLayout(new GridLayout(3,false));
		_file_name_label = toolkit.createLabel(_file_entry_section,_file_name_label_text);
		_file_name_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		createFileNameControl(_file_entry_section, toolkit);
		initFileNameListener();
		setSelectedFileName(_initial_name);
		
		_file_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		final Button browse_button = toolkit.createButton(_file_entry_section, TextFactory.getText("Browse..."), SWT.PUSH);
		attachBrowseListener(browse_button);
		browse_button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
	}
	
	protected void createFileNameControl(final Composite parent, FormToolkit toolkit){
		
		_file_name = toolkit.createText(parent, "", SWT.BORDER);
	}
	

	private void attachBrowseListener(final Button button){
		
		button.addSelectionListener(new SelectionAdapter(){
			
			@Override
			public void widgetSelected(final SelectionEvent event){
				
				final FileDialog dialog = new FileDialog(_file_name.getShell(),_dialog_style);
				// Lets the save dialog itself ask for confirmation on an existing file in exactly
				// the cases where this page would warn.
				dialog.setOverwrite(willWarnIfFileExists());
				dialog.setFileName(getFileName());
				dialog.setFilterExtensions(_browse_filter_extensions);
				String selection = dialog.open();
				// Null means the dialog was cancelled, which leaves the field unchanged.
				if(selection ==null)
					return;
				
				// The extension is added only when the chosen file name contains no '.'. For example,
				// "report" with ".csv" becomes "report.csv".
				if(_def_file_extension !=null && new File(selection).getName().lastIndexOf('.') < 0)
					selection+=_def_file_extension;
				// Only the last path part was searched for a dot, so "/a.b/report" still gains the
				// extension; the setText here fires Modify and with it any attached listeners.
				setSelectedFileName(selection);
			}
		});
	}
	
	protected void initFileNameListener(){
		
		updateWarnIfFileExistsListener();
		updateCompleteWhenPresentListener();
	}
	
	/**
	 * Keeps zero or one completeness listener on the field: it is added when the flag is on and
	 * none exists, and removed and forgotten when the flag is off, so repeated calls never stack
	 * duplicates.
	 */
	private void updateCompleteWhenPresentListener(){
		
		if(_complete_when_file_present){
			if(_complete_when_file_present_listener == null){
				_complete_when_file_present_listener = new Listener(){
					
					@Override
					public void handleEvent(Event event){
						updatePageComplete();
					}
				};
				addFileNameChangeListener(_complete_when_file_present_listener);
			}
		}else if(_complete_when_file_present_listener !=null){
			removeFileNameChangeListener(_complete_when_file_present_listener);
			_complete_when_file_present_listener = null;
		}
	}
	
	/**
	 * Same add-once, remove-and-clear pattern as the completeness listener, keyed on
	 * willWarnIfFileExists, so switching to open style or clearing the flag drops the check.
	 */
	private void updateWarnIfFileExistsListener(){
		
		if(willWarnIfFileExists()){
			if(_file_exists_warning_listener ==null){
				_file_exists_warning_listener = new Listener(){
					@Override
					public void handleEvent (final Event event){
						checkWarningForSelection();
					}
					
				};
				addFileNameChangeListener(_file_exists_warning_listener);
			}
		}else if (_file_exists_warning_listener !=null){
			removeFileNameChangeListener(_file_exists_warning_listener);
			_file_exists_warning_listener = null;
		}
	}
	
	protected void addFileNameChangeListener(Listener l){
		_file_name.addListener(SWT.Modify, l);
	}
	
	protected void removeFileNameChangeListener(Listener l){
		_file_name.removeListener(SWT.Modify, l);
	}

	public void suggestFileNameInUserHome(final String file_name){
		
		// Example: home "/home/u" with "out.txt" gives "/home/u/out.txt"; a home that already ends
		// in the separator gets none added; with no home property the bare name is used.
		final String home_dir = System.getProperty("user.home" );
		String filepath = file_name;
		
		if(home_dir!=null){
			StringBuilder sb = new StringBuilder(home_dir.length()+1 + file_name.length());
			sb.append(home_dir);
			if(!home_dir.endsWith(File.separator))
				sb.append(File.separatorChar);
			sb.append(file_name);
			filepath = sb.toString();
		}
		setFileName(filepath);
	}
	
	public void setFileName(final String new_name){
		
		if(new_name == null)
			throw new NullPointerException();
		// Remembered so that a field created later starts with this name, since
		// setSelectedFileName does nothing before the field exists.
		_initial_name = new_name;
		setSelectedFileName(new_name);
	}
	
	protected void setSelectedFileName(final String new_name){
		
		if(_file_name instanceof Text)
			((Text)_file_name).setText(new_name);
	}
	
	public String getFileName(){
		
		// Before the field exists this returns the stored initial name; afterwards it returns the
		// field's current text.
		String name = _initial_name;
		if(_file_name instanceof Text){
			name = ((Text)_file_name).getText();
		}
		return name;
	}
	
	public void restoreDefaultMessage(){
		super.setMessage(_default_message,IMessageProvider.NONE);
	}
	
	/**
	 * Returns null when there is nothing to warn about; subclasses can override this to add other
	 * checks.
	 */
	protected SimpleMessageProvider getWarningForSelection(final File selection){
		
		SimpleMessageProvider result = null;
		if(selection.exists())
			result = new SimpleMessageProvider(TextFactory.getText("FileSelectionPage.exists_warning"),IMessageProvider.WARNING);
		return result;
	}
	
	/**
	 * Returns true when a warning was shown; otherwise the last plain message comes back.
	 */
	public boolean checkWarningForSelection(){
		
		final SimpleMessageProvider msg = getWarningForSelection(new File(getFileName()));
		if(msg!=null){
			setMessage(msg.getMessage(),msg.getMessageType());
		}else{
			restoreDefaultMessage();
		}
		return msg !=null;
	}
	
	public void setMessage (String new_messsage, int new_type){
		super.setMessage(new_messsage, new_type);
		// Plain messages are remembered so restoreDefaultMessage can bring them back once a
		// warning clears; warnings and errors leave the stored message alone.
		if(new_type == IMessageProvider.NONE)
			_default_message = new_messsage;
	}

	public boolean willWarnIfFileExists(){
		
		// Both conditions are needed: with the flag on but the open style, an existing file is
		// expected, so neither a warning nor its listener applies.
		return _warn_if_file_exists && _dialog_style == SWT.SAVE;
	}
	
	public void setWarnIfFileExists(final boolean always_warn){
		
		_warn_if_file_exists = always_warn;
		if(_file_name != null)
			updateWarnIfFileExistsListener();
	}
	
	public void setDefaultFileExtension(final String default_file_extension){
		
		String extension_filter[] = null;
		if(default_file_extension != null)
			extension_filter = new String[] { ('*' + default_file_extension) };
		setFileExtensions(default_file_extension, extension_filter);
	}
	
	public void setFileExtensions(final String default_extension, final String... extension_filter){
		
		_def_file_extension = default_extension;
		_browse_filter_extensions = extension_filter;
	}
	
	protected boolean inspectPageComplete(){
		
		// Example: with the flag on, an empty name "" makes the page incomplete, while any
		// non-empty text completes it whether or not the file exists.
		return ((!_complete_when_file_present) || (!"".equals(getFileName())));
	}
	
	public void setPageCompleteWhenFileSelected(final boolean complete_when_file_select){
		
		_complete_when_file_present = complete_when_file_select;
		updatePageComplete();
		if(_file_name != null)
			updateCompleteWhenPresentListener();
		
	}
	
	public void setFileNameLabel(final String file_name_label_text){
		
		Assert.isNotNull(file_name_label_text);
		_file_name_label_text = file_name_label_text;
		// The label exists only after the control is built; before that, the stored text is used
		// when it is created.
		if(_file_name_label !=null)
			_file_name_label.setText(file_name_label_text);
	}
	
	void updatePageComplete(){
		
		setPageComplete(inspectPageComplete());
	}
	
	protected Control _file_name = null;
    String 	_initial_name ="";
    /**
     * Holds SWT.OPEN or SWT.SAVE, chosen by setFileReadOnly, and is passed as the FileDialog
     * style.
     */
    int 	_dialog_style;
    boolean _warn_if_file_exists = false;
    boolean _complete_when_file_present = false;
    String _def_file_extension =null;
    String[] _browse_filter_extensions = null;
    private String _default_message = null;
    private Label  _file_name_label;
	private String _file_name_label_text = TextFactory.getText("File");
    protected Composite _file_entry_section =null;
    private Listener _file_exists_warning_listener = null;
    private Listener _complete_when_file_present_listener = null; 
}
