package com.dalvinia.plugin.wpicore.support;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.jface.WpiWizardDialog;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.SupportForm;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 *  The Wizard for Submitting Tickets to the Support Center.
 *
 *  launchWizard opens this class in a WpiWizardDialog.
 *
 */
public class SupportWizard extends WpiWizard {


	// Wizard has its own form toolkit.
	private FormToolkit _form_toolkit = null;

	// Each of the following references one of our pages.
	public SupportRequestForm	_form;
	public SupportFinishedPage 	_finishedPage;
	public SupportSendingPage 	_sendingPage;
	public NewRequestPage 			_newPage;
	public AttachPage          _attachPage;

	// Whether the wizard was finished
	private boolean _finished = false;

	// Items that are needed to create the ticket
	public String _email;
	public String _title;
	public String _desc;
	public String _miscInfo = "";
	private String _requestNumber = null;
	public String _comment = null;


	/**
	 * Starts true, and the sending page resets it to false each time it is shown.
	 */
	public boolean _success = true;

	// Whether we should collect msinfo or not
	public boolean _msinfo = false;

	// Whether the wizard should default to recording
	public boolean _default_to_recording = false;

	// The current version of the wizard
	public static final String VERSION = "v=1";
	/**
	 * Sent as the "v" field of every request, while VERSION is the form returned by getVersion.
	 */
	public static final String VER_NUMBER = "1";

	// The settings group for the wizard and names
	// for the items
	public static final String SETTINGS_GROUP = "wizard.SupportWizard";
	private static final String HELP_CONTEXT = "com.dalvinia.analyzer.help.support_request_help"; //$NON-NLS-1$
	public static final String EMAIL_NAME = "support_email";
	public static final String REQNUM_NAME = "support_reqnum";
	public static final String COMMENT_NAME = "support_comment";
	public static final String TITLE_NAME = "support_title";
	public static final String DESCRIP_NAME = "support_desc";

	// If a testcase is provided to us
	public HTTPTestCase _testcase;
	public LoadtestResult _results;
	// If a toplevel is provided to us
	public Repository _repository;
	// If a file is provided to us
	public File _file;

	// The user can decide whether these are included
	public boolean _includeLogs = true;
	
    // The support form to submit to
    private String _support_form;
    
    // Create and cache set of valid support forms
    public static final Set<String> VALID_SUPPORT_FORMS;
    
    /**
     * The valid forms are every SupportForm name plus "WPA" and "WPL". The set is wrapped
     * unmodifiable so callers cannot change it.
     */
    static
    {
        Set<String> form_names = new HashSet<String>(10);
        
        SupportForm[] forms = SupportForm.values();
        for(SupportForm form : forms)
        {
            form_names.add(form.name());
        }
        
        // Add forms for WPA and WPL
        form_names.add("WPA");
        form_names.add("WPL");
        
        VALID_SUPPORT_FORMS = Collections.unmodifiableSet(form_names);
    }
    
	public SupportWizard(){
		super();
		setDefaultPageImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo32.png"));

		IDialogSettings settings = getSettings();

		// Each missing setting becomes "", so these fields, including the request number, are
		// never null right after construction.
		_email = settings.get(EMAIL_NAME);
		if(_email == null){ _email = ""; }

		_desc = settings.get(DESCRIP_NAME);
		if(_desc == null){ _desc = ""; }

		_title = settings.get(TITLE_NAME);
		if(_title == null){ _title = ""; }

		_requestNumber = settings.get(REQNUM_NAME);
		if(_requestNumber == null){ _requestNumber = ""; }
		
		_comment = settings.get(COMMENT_NAME);
		if(_comment == null){ _comment = ""; }

	}

	/**
	 * The given title and comments replace the saved ones, even when they are null.
	 */
	public SupportWizard(String title, String comments, HTTPTestCase testcase, boolean default_to_record){
		this();

		_title = title;
		_desc = comments;
		_default_to_recording = default_to_record;
		_testcase = testcase;
	}

	public void setRequestTitle(String title){
		_title = title;
	}

	/**
	 *  Creates the pages and then adds them to the Wizard.
	 */
	public void addPages() {

		// First let's create the form that we will 'front' for the Wizard
		_form = new SupportRequestForm();
		addPage(_form);

		// The second page is the 'New / Old' case page
		_newPage = new NewRequestPage();
		addPage(_newPage);

		// Next is a the 'Attach' page which allows the user
		// to attach pertinent information to the report.
		_attachPage = new AttachPage();
		addPage(_attachPage);

		// The fourth and second last page is the 'Sending' page
		_sendingPage = new SupportSendingPage();
		addPage(_sendingPage);

		// The last page is the 'Finished' page that we use to close out the wizard
		_finishedPage = new SupportFinishedPage();
		addPage(_finishedPage);

		// Specify the main title for the wizard
		setWindowTitle(TextFactory.getText("SupportWizard.window.title"));
	}


	/**
	 * Finish is enabled only on the last page, so the sending step cannot be skipped.
	 */
	public boolean canFinish(){
		// The only time we can really finish is from the final page
		if(_finishedPage.isCurrentPage()) {
			return(true);
		}else{
			return(false);
		}
	}

	public boolean performFinish() {
		_finished = true;
		return(true);
	}

	public FormToolkit getFormToolkit(){
		// Created lazily with the shell's background, which requires the shell to exist by the
		// first call.
		if(_form_toolkit == null){
			_form_toolkit = new FormToolkit(getShell().getDisplay());
			_form_toolkit.setBackground(getShell().getBackground());
		}
		return(_form_toolkit);
	}

	public void dispose(){
		super.dispose();
		_form_toolkit.dispose();
	}



	public boolean isFinished(){
		return(_finished);
	}


	public IDialogSettings getSettings() {
		return(WpiCore.getDefault().getSettings(SETTINGS_GROUP));
	}

	public String getVersion() {
		return(VERSION);
	}

	public String getHelpContext() {
		return(HELP_CONTEXT);
	}

    public void setRequestNumber(String request_number)
    {
        if(request_number == null)
        {
            // Clearing the request number clears the support form as well.
            this._support_form = null;            
        }
        else
        {
            // A request number must contain a dash. Without one, indexOf gives -1 and substring(0,
            // -1) throws. For example, " wpl-123 " becomes "WPL-123", and the form is "WPL", the
            // text before the first dash.
            request_number = request_number.trim().toUpperCase();
            int dash_pos = request_number.indexOf('-');
            this._support_form = request_number.substring(0, dash_pos);
        }
        _requestNumber = request_number;
    }

    public String getRequestNumber()
    {
        return _requestNumber;
    }

    public String getSupportForm()
    {
        return _support_form;
    }
    
    /**
     * Configure the support form associated with this wizard
     * @param support_form 
     */
    public void setSupportForm(SupportForm support_form)
    {
        // Uses the enum constant name, which matches the entries in VALID_SUPPORT_FORMS.
        this._support_form = support_form.name();
    }
    
    public static SupportForm getDefaultForm()
    {
        ApplicationMode  _app_mode = ApplicationMode.getInstance();
        ApplicationMode.Mode _mode = _app_mode.getCurrentMode();
        // Demo mode always uses the DEMO form. Otherwise the form comes from the active support
        // status.
        if(_mode == ApplicationMode.Mode.DEMO)
        {
            return SupportForm.DEMO;
        }
        else
        {
            PrivilegeManager _priv_manager = PrivilegeManager.getInstance();
            return (SupportForm)_priv_manager.getActiveSupportStatus().getSupportType();            
        }
       
    }
    
	/**
	 *  Convenience static method utility to bring up the Wizard
	 */
	public static void launchWizard(Shell shell){
            WpiWizardDialog dialog = new WpiWizardDialog(shell, new SupportWizard());
            dialog.open();
	}

}
