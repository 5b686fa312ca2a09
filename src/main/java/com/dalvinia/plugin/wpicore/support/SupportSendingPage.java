/*
 * Collects a support request and posts it to the support upload servlet as one multipart HTTP
 * POST, showing a wait panel while it works and then a success or failure panel. Each time the
 * page becomes visible, setVisible resets the page and calls sendEmail. sendEmail queues work on
 * the UI thread that puts the version, e-mail, title, description and at most one chosen
 * attachment (plus optional logs and system info) into a form map, sends it, and records the
 * outcome in the wizard's shared _success field. It then deletes its temporary files and calls
 * finished, which queues a second UI task that marks the page complete and raises the matching
 * panel. createControl must have run first, because the panels and labels it builds are used by
 * every later step.
 */
package com.dalvinia.plugin.wpicore.support;

import com.aldelix.io.FileUtilities;
import com.aldelix.param.DataSet;
import com.aldelix.param.DataSetUsageLocator;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.CenterLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 *  The Support Sending Page
 *  @see SupportWizard
 *
 *  Instances of this class are the fourth page to appear in
 *  the SupportWizard.
 *
 */
public class SupportSendingPage extends WizardPage {

	private Composite _body;
	private Composite _waitPanel;
    private Composite _successPanel;
    private Composite _failurePanel;
	private StackLayout _stackLayout;
	/**
	 * too_big_message is hidden at the start of every send and shown only when an
	 * IllegalArgumentException ends the attempt.
	 */
	private Label success_l1, failure_l1,too_big_message;
	private Label _progress_label;
	public static final String NAME= "sending";
    /**
     * Read once when the class loads; when true, a successful request and its response are both
     * written to the debug log in full.
     */
    public static boolean _debug_message = DebugProperties.getDebugState("SupportSendingPage.show_message");
    private static final String UPLOAD_PATH_PREFIX = "/WPIServlets/SupportRequestUpload";
    /**
     * Decimal megabytes, so the limit is 20,000,000 bytes, not 20,971,520. A file of 20,000,001
     * bytes is still sent in full, but its name gets ATT_PREFIX in addHashMapFile.
     */
    private static final int MAX_FILE_SIZE = 20 * 1000000;    // Bytes

    // Name used to indicate the file was cropped
    private static final String ATT_PREFIX = "p_";

    // Allowed in filenames; also replaces the last character of a leading prefix
    private static final char ATT_REPLACEMENT = '-';
    /**
     *  Default constructor for the sending page
     */
    public SupportSendingPage() {
        super(NAME);
        setTitle(TextFactory.getText("SupportSendingPage.title"));
        setDescription(TextFactory.getText("SupportSendingPage.description"));
        setMessage(TextFactory.getText("SupportSendingPage.message"));
        // The page starts incomplete so Next stays disabled until finished() runs.
        setPageComplete(false);
    }

	/**
	 *  This method is called by the wizard container prior to this page being made visible.  This allows
	 *  the page to be constructed lazily.
	 */
	public void createControl(Composite parent) {
    	SupportWizard wizard = (SupportWizard)getWizard();
		_body = new Composite(parent,SWT.NONE);

		// The stack holds three sibling panels (wait, success, failure); after topControl changes,
		// _body.layout() must be called or the old panel stays on screen.
		_stackLayout = new StackLayout();
		_body.setLayout(_stackLayout);
		// Create the top panels
		_waitPanel = new Composite(_body,SWT.NONE);
		CenterLayout centerLayout = new CenterLayout();
		_waitPanel.setLayout(centerLayout);
		// All three panels share the wizard's help context.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(_waitPanel, wizard.getHelpContext());
       
		Composite waitMessagePanel = new Composite(_waitPanel,SWT.NONE);
		waitMessagePanel.setLayout(new FillLayout(SWT.VERTICAL));
		Label waitLabel1 = new Label(waitMessagePanel,SWT.CENTER);
		waitLabel1.setText(TextFactory.getText("SupportSendingPage.wait_message1"));

		Label waitLabel2 = new Label(waitMessagePanel,SWT.CENTER);
		waitLabel2.setText(TextFactory.getText("SupportSendingPage.wait_message2"));
        
		Label waitLabel3 = new Label(waitMessagePanel,SWT.CENTER);
		waitLabel3.setText(TextFactory.getText("SupportSendingPage.wait_message3"));


		// The label starts empty; sendEmail overwrites its text before each step.
		_progress_label = new Label(waitMessagePanel,SWT.CENTER | SWT.BORDER);
        
        
        
        _successPanel = new Composite(_body,SWT.NONE);
		centerLayout = new CenterLayout();
		_successPanel.setLayout(centerLayout);
        _successPanel.setEnabled(true);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(_successPanel, wizard.getHelpContext());
        
		Composite successPanel = new Composite(_successPanel,SWT.NONE);
		successPanel.setLayout(new FillLayout(SWT.VERTICAL));
		success_l1 = new Label(successPanel,SWT.CENTER);
		success_l1.setText(TextFactory.getText("SupportSendingPage.success_message1"));
        success_l1.forceFocus();
		Label sl2 = new Label(successPanel,SWT.CENTER);
		sl2.setText(TextFactory.getText("SupportSendingPage.success_message2"));

                
		_failurePanel = new Composite(_body,SWT.NONE);
		centerLayout = new CenterLayout();
		_failurePanel.setLayout(centerLayout);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(_failurePanel, wizard.getHelpContext());
        
		Composite failurePanel = new Composite(_failurePanel,SWT.NONE);
		failurePanel.setLayout(new FillLayout(SWT.VERTICAL));
		failure_l1 = new Label(failurePanel,SWT.CENTER);
		failure_l1.setText(TextFactory.getText("SupportSendingPage.failure_message1"));
        failure_l1.forceFocus();
  
        too_big_message = new Label(failurePanel, SWT.CENTER);
        too_big_message.setText(TextFactory.getText("SupportSendingPage.too_big"));

		Label fl2 = new Label(failurePanel,SWT.CENTER);
		fl2.setText(TextFactory.getText("SupportSendingPage.failure_message2"));


		// The wait panel is on top when the page is first built.
		_stackLayout.topControl = _waitPanel;
		waitLabel1.forceFocus();

		setControl(_body);        
    }

   /**
	 *  The next page is the finished page.
	 */
	public IWizardPage getNextPage() {
			// Next always leads to the finished page, whether the send succeeded or failed.
			return((SupportWizard)getWizard())._finishedPage;
	}

	public void setVisible(boolean visible){
			super.setVisible(visible);
			// Every time the page is shown, a new send starts, so going back and forward again
			// submits another request.
			if(visible){
				// A previous attempt may have left the success or failure panel on top, so the
				// wait panel is restored before the new send begins.
				if(_stackLayout.topControl != _waitPanel){
					_stackLayout.topControl = _waitPanel;
					_body.layout();
				}

				// Lock out the next button until we get there
				setPageComplete(false);
				((SupportWizard)getWizard())._success = false;

				// Let us know when we 'finish'
				sendEmail();
			}

	}

	/**
	*  The heart of the Support Wizard. Builds the support request and posts it to the server
	*/
    private void sendEmail() {
        // asyncExec queues the runnable on the display thread, so setVisible returns and the wait
        // panel can paint first. The file and network work below then runs on that same thread,
        // which is why each step calls update() to repaint the label at once.
        getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
			public void run(){

                // Clears any too-big notice left from an earlier attempt.
                too_big_message.setVisible(false);

				SupportWizard wizard = getSupportWizard();
				WindowsServices.SystemInfoGenerator msi_gen = null;
				// The system info generator is started early so it runs while the logs and
				// attachments are prepared; it is finished later, just before the URL is looked
				// up.
				if(wizard._msinfo){
					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.starting_sysconfig_summary")); //$NON-NLS-1$
					_progress_label.update();
					// Activate the summary information process
					msi_gen = WindowsServices.startFullInfoGenerator();
				}

				_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.gathering_diagnostic_logs")); //$NON-NLS-1$
				_progress_label.update();
				// Collect the diagnostic logs
				wizard._miscInfo = WpiCore.getDefault().getDiagnosticsLogs();
				// Supplies the host name that the POST is sent to.
				SystemProperties systemproperties = SystemProperties.getInstance();
				// Begin building the HashMap
				HashMap<String, Object> hm = new HashMap<String, Object>();
				// Version number
				hm.put("v",SupportWizard.VER_NUMBER);
				// E-mail address
				hm.put("email", wizard._email);
				// Have to determine if we have a title and a description or just a comment
				// coming in. This is dependent on whether this is a new issue or follow up
				// to an existing one.
				String req_num = wizard.getRequestNumber();
				// Only a null request number selects a new-issue title and description. An empty
				// string still takes the follow-up branch.
				if(req_num != null){
					// For example, a request number "ABC-12" gives the title "Re: [WP-SUPPORT]
					// Issue: (ABC-12)".
					hm.put("title", "Re: [WP-SUPPORT] Issue: ("+req_num+")");
					hm.put("description", wizard._comment);
				}else{
					hm.put("title",   wizard._title);
					hm.put("description", wizard._desc);
				}

				
				_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.setting_up_temporary_file")); //$NON-NLS-1$
				_progress_label.update();

				String statePath = WpiCore.getDefault().getStateLocation().toString();
				// configureFile removes any file left from a prior send and makes sure the state
				// directory exists.
				File tmpLogFile = configureFile(statePath+File.separatorChar+"tmpLogFile");
				File tmpRepoFile = configureFile(statePath+File.separatorChar+"tmpRepo.wpt");
				// The repository is bound to the now-absent temp file; it is filled and saved only
				// for testcase or result attachments.
				WptRepository tmpRepo = new WptRepository(tmpRepoFile);


				_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.building_attachments")); //$NON-NLS-1$
				_progress_label.update();

				try{
					//Now attach the misc_info
					if(wizard._includeLogs){
						// The log text is encoded with the platform default charset. The stream is
						// closed before addHashMapFile reads the file back.
						tmpLogFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(tmpLogFile);
						try{
							fos.write(wizard._miscInfo.getBytes());
						}finally{
							fos.close();
						}
						addHashMapFile(hm,"logs.txt",tmpLogFile,"text/plain","logfile");
					}

					// At most one of these four kinds is attached, checked in this order: file,
					// testcase, results, repository.
					if (wizard._file != null){
						// This is the case that a file was selected to be attached
						String filename = wizard._file.getName();
						// Unknown extensions fall back to a generic binary type.
						String mimetype = MimeTypeMap.getMimeType(filename);
						if(mimetype == null){
							mimetype = "application/octet-stream";
						}
						addHashMapFile(hm, filename,wizard._file,mimetype,"file");

					}else if (wizard._testcase != null){
						// This is the case that they are attaching a testcase
						tmpRepoFile.createNewFile();
						// The temporary repository is saved to tmpRepoFile inside this call, so
						// the file has content before it is loaded below.
						buildTestcaseRepository(wizard._testcase, tmpRepo);						
						// The name is sanitised and given a .wpt suffix by createFilename.
						String filename = createFilename(wizard._testcase.getName());
						addHashMapFile(hm, filename,tmpRepoFile,"application/octet-stream","testcase");

					}else if(wizard._results != null){
						// Case that they are attaching a result file
						tmpRepoFile.createNewFile();
						buildProfileRepository(wizard._results, tmpRepo);
						String filename = createFilename(wizard._results.getName());
						addHashMapFile(hm, filename,tmpRepoFile,"application/octet-stream","profile");

					}else if (wizard._repository != null){
						// If the repository is not a WptRepository, the ClassCastException is
						// caught by the generic handler and the send counts as failed.
						WptRepository wptRepo = (WptRepository) wizard._repository;
						// This is the case that a repository was selected to be attached
						wptRepo.save();
						addHashMapFile(hm,wptRepo.getShortName(),wptRepo.getFilePath(),"application/octet-stream","repository");
					}


					if(msi_gen != null){

						_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.finishing_sysconfig_summary")); //$NON-NLS-1$
						_progress_label.update();

						// The generator started earlier is finished here, after the attachments
						// are built. Its file is attached only when getFile returns one.
						msi_gen.finish();
						File sysFile = msi_gen.getFile();
						if(sysFile != null){
							addHashMapFile(hm,"SystemInfo.nfo",sysFile,"application/octet-stream","systeminfo");
						}
					}

					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.getting_support_url")); //$NON-NLS-1$
					_progress_label.update();
					
					// For example, support form "WPA" gives
					// "/WPIServlets/SupportRequestUploadWPA"; no separator is inserted.
					String url = getServletSubmissionPath();	
			
					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.determining_proxy_settings")); //$NON-NLS-1$
					_progress_label.update();

					// Retrieve proxy settings to see if a proxy is needed
					iProxyAddressFactory proxyAddressFactory = ProxyAddressFactoryFactory.create(ProxyConfigurationManager.getInstance().getDefaultConfiguration());

					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.preparing_request")); //$NON-NLS-1$
					_progress_label.update();


					// Create the post command itself
					HttpRequest request = HttpRequestFactory.createMultipartPost(systemproperties.getSupportRequestFormHOST(), url, hm, proxyAddressFactory.useProxy());
					HttpTransaction transaction = new HttpTransaction();
					transaction.setRequest(request);

					// Setup network context and handler pool                    
					NetworkContext context = new NetworkContext(proxyAddressFactory);                    
					// A fresh connection pool is built for each send.
					Transactor transactor = new Transactor(new ServerConnectionHandlerPool(context));

					// The size shown is the request length in whole KB by integer division; for
					// example, 1,536,000 bytes shows as 1,500.
					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.executing_request", new Object[]{NumberFormat.getIntegerInstance().format(transaction.getRequest().getLength()/1024)})); //$NON-NLS-1$
					_progress_label.update();

					// The response is read immediately afterwards, so the transaction runs to
					// completion here on the display thread.
					transactor.execute(transaction);

				
					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.cleaning_up")); //$NON-NLS-1$
					_progress_label.update();

					HttpResponse response = transactor.getResponse();

					// Only the success status constant counts as success; a null response or any
					// other status marks the request as failed and logs it.
					if(response != null && response.getStatusLine().getStatusCode() == HttpConstants.STATUS_SUCCESS){
						wizard._success = true;
						if(_debug_message){
							Debug.log.out("SupportSendingPage.run() - support request:");
							Debug.log.out(request.toString(true));
							Debug.log.out(response.toString(true));
						}
					}else{
						Debug.log.out("SupportSendingPage.run() - unable to send support request.");
						if(request != null){
							Debug.log.out(request.toString(true));
						}
						if(response != null){
							Debug.log.out(response.toString(true));							
						}
					}					
                    
                }catch(IllegalArgumentException e) {
                    // This would be thrown if the attachment was too big to send
                    Debug.log.out("SupportSendingPage.run() - file size limit exceeded",e);
                    // Revealing the label makes the failure panel explain that the attachment was
                    // too large.
                    too_big_message.setVisible(true);
                    wizard._success = false;
                    
				}catch(Exception e){
					// Any other failure, including I/O errors while building attachments, also
					// ends on the failure panel.
					Debug.log.out("SupportSendingPage.run() - Error building support request",e);
					wizard._success = false;
				}

				// Cleanup runs after success and after caught failures alike; deleting a file that
				// was never created simply does nothing.
				tmpLogFile.delete();
				tmpRepoFile.delete();
				if(msi_gen != null){
					msi_gen.deleteFile();
				}

				// The outcome is already stored in wizard._success, and finished() reads it to
				// choose the panel.
				finished();
			}
		});
	}
	
    /**
     * The path is the fixed servlet prefix followed directly by the wizard's support form name.
     */
    String getServletSubmissionPath()
    {
    	// Return the real path
		return UPLOAD_PATH_PREFIX + getSupportWizard().getSupportForm();
    }
    
    private SupportWizard getSupportWizard()
    {
    	return (SupportWizard)getWizard();
    }
    
	/**
	 *  Given a testcase name, create a filename from it
	 *
	 *  @return a valid and reasonable filename to use
	 */
	private String createFilename(String testcasename){
		// The extra 4 characters of capacity hold the ".wpt" suffix.
		StringBuffer filename = new StringBuffer(testcasename.length()+4);
		for(int i = 0; i<testcasename.length(); i++){
			char c = testcasename.charAt(i);
            // Letters, digits and '-' are kept and every other character becomes '_'; for example,
            // "Login test.1" becomes "Login_test_1.wpt".
            if(Character.isDigit(c) ||
               Character.isLetter(c) ||
               c == ATT_REPLACEMENT)
            {
                filename.append(c);
            }
            else
            {
				filename.append("_");
            }
		}
		filename.append(".wpt");
        
        // If it starts with our prefix, replace that with our - character
        if(filename.toString().startsWith(ATT_PREFIX))
        {
            filename.setCharAt(ATT_PREFIX.length() - 1, ATT_REPLACEMENT);
        }
        
		return filename.toString();
	}

    /**
     * Path-string form of addHashMapFile, used for the repository's own file path.
     */
    void addHashMapFile(HashMap<String, ? super HashMap<String, Object>> hm, String name, String path, String encoding, String tag) throws IOException
    {
        addHashMapFile(hm, name, new File(path), encoding, tag);
    }

	/**
	 * Stores a nested map with filename, content and type under the given tag. A second call with
	 * the same tag replaces the first entry.
	 */
	void addHashMapFile(HashMap<String, ? super HashMap<String, Object>> hm, String name, File file, String encoding, String tag) throws IOException
	{
		HashMap<String, Object> mime_hm = new HashMap<String, Object>();
        
        // Filesize limit, check if we need to prefix
        boolean prefix = file.length() > MAX_FILE_SIZE;
        
        if(prefix)
        {
            mime_hm.put("filename", ATT_PREFIX + name);            
        }
        else
        {
            mime_hm.put("filename", name);            
        }
		// The whole file is read into memory here; an IOException propagates to sendEmail's catch
		// block.
		mime_hm.put("content", FileUtilities.loadFile(file));
		mime_hm.put("type", encoding);
		hm.put(tag, mime_hm);
	}


	/**
	 * Returns a File that does not exist yet and whose parent directory exists; the result of
	 * delete is ignored.
	 */
	private File configureFile(String filename){
		File file = new File(filename);
		if(!file.exists()){
			File parentFile = file.getParentFile();
			if(parentFile != null && !parentFile.exists()){
				file.getParentFile().mkdirs();
			}
		}
		file.delete();
		return file;
	}


	private void finished(){
		// This runs as a separate UI task. The dialog may have been closed by then, so _body is
		// checked for disposal before any panel is switched.
		getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
			public void run(){
    			// The page is marked complete even on failure, so the user can always move on to
    			// the finished page.
    			setPageComplete(true);
    			if(!_body.isDisposed()){
	    			if(((SupportWizard)getWizard())._success){
	    					_stackLayout.topControl = _successPanel;
	    					_body.layout();
	    					success_l1.forceFocus();
	    			}else{
	    					_stackLayout.topControl = _failurePanel;
	    					_body.layout();
	    					failure_l1.forceFocus();
	    			}
    			}
			}
		});
	}

	public IWizardPage getPreviousPage(){
		// Back always returns to the attach page.
		return ((SupportWizard)getWizard())._attachPage;
	}


	/**
	 * Builds the temporary repository from the testcase and the datasets it uses, then saves it to
	 * disk.
	 */
	private void buildTestcaseRepository(HTTPTestCase testcase, WptRepository repository)throws IOException	{
		SupportWizard wizard = (SupportWizard)getWizard();
		repository.addTestcase(testcase);

		// Pull out any dependent datasets
		Set<DataSet> dependentDatasets = DataSetUsageLocator.findReferencedDatasets(wizard._repository, testcase);
		// Datasets are looked up in the wizard's repository from the ones the testcase references.
		for (DataSet ds:dependentDatasets){
			repository.addDataset(ds);
		}	
		// Saving writes the repository to the temp file that is attached next.
		repository.save();
	}

	/**
	 * Builds the temporary repository from the result, its parent profile, each distinct testcase
	 * in that profile, and the referenced datasets, then saves it.
	 */
	private void buildProfileRepository(LoadtestResult result, WptRepository repository) throws IOException{
		SupportWizard wizard = (SupportWizard)getWizard();

		repository.addLoadtestResult(result);
		LoadProfile profile = result.getParentProfile();
		repository.addProfile(profile);

		// Now add the test-cases
		List<LoadProfileEntry> entries = profile.getEntries();
		// The set ensures a testcase used by several profile entries is added only once, based on
		// the testcase's equals and hashCode.
		Set<HTTPTestCase> testcases = new HashSet<HTTPTestCase>();
		for(LoadProfileEntry entry: entries){
			HTTPTestCase testcase = entry.getTestcase();
			// add returns false for a testcase already seen, which skips the duplicate.
			if(testcases.add(testcase)){
				repository.addTestcase(testcase);
			}
		}

		// Pull out any dependent datasets
		Set<DataSet> dependentDatasets = DataSetUsageLocator.findReferencedDatasets(wizard._repository, profile);
		// Datasets come from the wizard's repository and are limited to those the profile
		// references.
		for (DataSet ds:dependentDatasets){
			repository.addDataset(ds);
		}

		// Saving writes everything added above to the temp file before it is attached.
		repository.save();
	}

}
