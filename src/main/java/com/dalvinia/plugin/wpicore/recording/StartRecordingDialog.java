/*
 * Builds the dialog that collects a testcase name, a target repository, a recording bandwidth and
 * optional allow/deny domain filters before recording starts. createDialogAreaControl builds the
 * widgets and calls createRepositoryList, which picks a repository and fills in a unique testcase
 * name. okPressed first checks the TestManager repository flags and the name, then either
 * validates an already-open repository or asks RepositoryManager to open the typed path, passing
 * this dialog as listener. In that case repositoryOpened or repositoryOpenFailed finishes the work
 * later on the UI thread. validateRepository rejects duplicate names and unwritable repositories,
 * saves the chosen path and, when asked, the default speed and domain filters, then closes the
 * dialog.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.analyzer.test.TestManager;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.BorderLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.ObservableList;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Pops up a settings dialog used to start recording.
 *
 */
public class StartRecordingDialog extends WpiTitleAreaDialog implements OpenRepositoryListener
{
	/**
	 * Holds the testcase name; must exist before createRepositoryList runs because
	 * suggestTestcaseName writes into it.
	 */
	private Text _testcase_field;
	/**
	 * Items are repository file paths; its text is the key passed to
	 * RepositoryManager.getRepository in every lookup.
	 */
	CCombo _repository_list;
	
		
	private NetworkSpeedCombo _bandwidth_settings;
	
	/**
	 * Section name under which WpiCore keeps this dialog's settings.
	 */
	private static final String SETTINGS_SECTION = "dialog.StartRecordingDialog";
	/**
	 * Key for the repository path saved on each successful validation, used as a fallback
	 * selection next time.
	 */
	private static final String REPOSITORY_SETTING = "repository";
		

	/**
	 * Copied from the text field in okPressed and validateRepository, so after a rejected attempt
	 * it can hold a name that was not accepted.
	 */
	private String _testcase;

	/**
	 * Repository resolved from the combo text; null while nothing is selected or while the chosen
	 * path is not open yet.
	 */
	Repository _repository;
			
	
	/**
	 * When checked at validation time, the bandwidth and both domain filters are stored as
	 * defaults for later recordings.
	 */
	private Button _remember_settings;

	/**
	 * Set only when validateRepository succeeds; null before that.
	 */
	private NetworkSpeedSetting _selected_network_speed;

	
	/**
	 * Keeps the selection's repository so createRepositoryList can prefer it; a null selection
	 * leaves no preference.
	 */
	public StartRecordingDialog(Shell parentShell, IRepositoryElementSelection selection)
	{
		super(parentShell);
		
		_selected_repository = null;
		if (selection != null) {			
			_selected_repository = selection.getRepository();
		}
	} 
	
	
	/**
	 * Matches by exact string via indexOf; on a miss it returns false and leaves the current
	 * selection untouched, so the caller can try the next candidate.
	 */
	private static boolean lookupAndSelect(CCombo list, String item) 
	{
		boolean success = false;
		
		int idx = list.indexOf(item);

		if (idx >= 0) {

			list.select(idx);

			success = true;
		}
		
		return success;
	}

	
	/**
	 * Lists write-enabled open repositories, then recently used paths not listed yet, each path
	 * once. Selection priority: the default repository when the
	 * list is empty, the caller's writable selection, the navigator's selected repository, the
	 * path saved last time, and finally the first entry.
	 */
	private void createRepositoryList(Composite parent) 
	{
		_repository_list = new CCombo(parent, SWT.BORDER);

		// Choosing an entry re-resolves the repository; a path that is not open resolves to null
		// and nothing else happens. Otherwise the name is re-suggested and validated with close
		// false, which only updates the message.
		_repository_list.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// Default selection (for example Enter) is handled the same as a normal selection.
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) 
			{
				_repository = RepositoryManager.getInstance().getRepository(_repository_list.getText());
				
				if (_repository != null) {

					suggestTestcaseName();
					
					validateRepository(false);
				}
			}
		});

		_repository_list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Open repositories
		
		ObservableList repositoryList = RepositoryManager.getInstance().getRepositoryList();

		String[] recent_list = NavigatorManager.getRecentlyUsedRepositories();

		for (int i = 0; i < repositoryList.size(); ++i) 
		{			
			// Each entry is cast to WptRepository; only write-enabled ones are listed, by file
			// path.
			WptRepository repo = (WptRepository)repositoryList.get(i);

			if (repo.isWriteEnabled()) {
				_repository_list.add(repo.getFilePath());
			}
		}

		// Recently used list
		
		for (String item : recent_list) {
			// Recent paths are added only when missing, so no path appears twice; they may belong
			// to repositories that are not open.
			if (_repository_list.indexOf(item) < 0)
				_repository_list.add(item);
		}

		// Try to select the most recent selection
		
		boolean item_selected = false;
		
		// The default repository is opened only when there is neither a writable open repository
		// nor a recent path.
		if (_repository_list.getItemCount() == 0) {
			
			// no open repositories, use the default repository
			
			Repository defrepo = RepositoryManager.getInstance().openDefaultRepository();
			
			if (defrepo != null) {
				
				_repository_list.add(defrepo.getFilePath());
				_repository_list.select(0);
				
				item_selected = true;
			}
		}
		
		String tempRepositoryName = null;
		
		// Try to select the repository the user was looking at if it's open
		
		if (!item_selected && _selected_repository != null && _selected_repository.isWriteEnabled()) {
						
			tempRepositoryName = _selected_repository.getFilePath();
			
			item_selected = lookupAndSelect(_repository_list, tempRepositoryName);
		}
		
		
		// Try to select the repository the user was looking at in the GUI
		
		if (!item_selected) {

			// The navigator's repository is selected only if its path is already in the list;
			// read-only repositories were never added, so they fail the lookup.
			WptRepository activeRepository = NavigatorManager.getInstance().getNavigatorView().getSelectedRepo();

			if (activeRepository != null) {
				tempRepositoryName = activeRepository.getFilePath();

				item_selected = lookupAndSelect(_repository_list, tempRepositoryName);
			}
		}
		
		// Get the settings from the last time the user configured recording.
		
		if (!item_selected) {
					
			IDialogSettings dialogSettings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);
	
			// A saved path that is no longer in the list falls through to selecting the first
			// entry.
			tempRepositoryName = dialogSettings.get(REPOSITORY_SETTING);
							
			if (tempRepositoryName != null) {

				item_selected = lookupAndSelect(_repository_list, tempRepositoryName);
			}
		}
			
		// Select the first repository
		
		if (!item_selected && _repository_list.getItemCount() > 0) {

			_repository_list.select(0);
		}

			
		/*
			Load the selected repository and suggest a testcase name for it
		*/ 
		
		if (_repository_list.getSelectionIndex() >= 0) {

			// A recent path that is not open resolves to null here; suggestTestcaseName then works
			// from an empty list of existing names.
			_repository = RepositoryManager.getInstance().getRepository(_repository_list.getText());
			
			suggestTestcaseName();			
			
		}
		else {
				
			_repository = null;
		}		
	}


	/**
	 * Lays out a two-column grid in the centre of a border layout, with the remember-settings
	 * checkbox in the south area. Each prompt label is followed by its control in the next column.
	 */
	protected Control createDialogAreaControl(Composite parent) 
	{		
		Composite mainContainer = new Composite(parent, SWT.NONE);
		
		mainContainer.setLayout(new BorderLayout());		
				
		final Composite contentContainer = new Composite(mainContainer, SWT.NONE);
		
		contentContainer.setLayoutData(BorderLayout.CENTER);
		
		GridLayout layout = new GridLayout(2, false);
		
		layout.marginHeight = 20;
		layout.marginWidth  = 20;
		
		contentContainer.setLayout(layout);

		// Testcase name
		
		Label testcase_prompt = new Label(contentContainer, SWT.NONE);

		testcase_prompt.setText(TextFactory.getText("StartRecordingDialog.prompt.testcase"));

		_testcase_field = new Text(contentContainer, SWT.BORDER);
						
		GridData tfLayout = new GridData(SWT.LEFT, SWT.LEFT, true, false);
				
		// Field width is sized to about 30 characters of the dialog font.
		tfLayout.widthHint = convertWidthInCharsToPixels(30);

		_testcase_field.setLayoutData(tfLayout);
		// Attached before createRepositoryList fills the field, but suggestTestcaseName detaches
		// it while writing, so only the user's typing turns auto-naming off.
		_testcase_field.addModifyListener(_manual_testcase_naming_listener);
		
		// Repository
	
		Label repository_prompt = new Label(contentContainer, SWT.NONE);

		repository_prompt.setText(TextFactory.getText("StartRecordingDialog.prompt.repository"));

		createRepositoryList(contentContainer);
					
		// Bandwidth
		
		Label bandwidth_prompt = new Label(contentContainer, SWT.NONE);

		bandwidth_prompt.setText(TextFactory.getText("StartRecordingDialog.prompt.bandwidth"));
		
		_bandwidth_settings = new NetworkSpeedCombo(contentContainer);

		// Set default speed
		
		NetworkSpeedSettingManager manager = NetworkSpeedSettingManager.getInstance();
		
		// Starts on the stored default record speed, which validateRepository overwrites when
		// remember-settings is checked.
		_bandwidth_settings.setSelection(manager.getRecordDefaultSetting());
		
		/*
		 * URL Filters
		 */
		
		final Button allowCheck = new Button(contentContainer, SWT.CHECK);
		allowCheck.setText(TextFactory.getText("StartRecordingDialog.allow_and_exclude_others"));
		
		_allow_editor = new DomainFilterEditor(contentContainer, SWT.NONE);
		// Each editor spans both columns and three rows of the grid.
		_allow_editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 3));
		_allow_editor.setEnabled(allowCheck.getSelection());
						
		// Two listeners: one mirrors the checkbox into the editor's enabled state, the other
		// copies it into _allow_checked, which the getters and the saved configuration read.
		allowCheck.addSelectionListener(newWidgetEnablingSelectionListener(allowCheck, _allow_editor));
		
		allowCheck.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				_allow_checked = allowCheck.getSelection();
			}			
		});
		
		final Button denyCheck = new Button(contentContainer, SWT.CHECK); 
		denyCheck.setText(TextFactory.getText("StartRecordingDialog.deny"));
		
		_deny_editor = new DomainFilterEditor(contentContainer, SWT.NONE);
		_deny_editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 3));
		_deny_editor.setEnabled(false);
		_deny_editor.setEnabled(denyCheck.getSelection());
				
		denyCheck.addSelectionListener(newWidgetEnablingSelectionListener(denyCheck, _deny_editor));
		
		denyCheck.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				_deny_checked = denyCheck.getSelection();
			}						
		});
		
		// Missing or unreadable files come back as an empty, disabled configuration, so both
		// checkboxes stay off on a first run.
		DomainConfiguration lastUsedAllow = readDomainConfiguration(RECORDING_DOMAINS_ALLOW);
		DomainConfiguration lastUsedDeny  = readDomainConfiguration(RECORDING_DOMAINS_DENY);
		
		setDomainConfiguration(lastUsedAllow, _allow_editor);
		setDomainConfiguration(lastUsedDeny, _deny_editor);
		
		// Only the checkbox and flag are set here; the editor's enabled state was already set by
		// setDomainConfiguration.
		if (lastUsedAllow != null && lastUsedAllow._enabled) { 
				allowCheck.setSelection(true); 
				_allow_checked = true; 
		}
		if (lastUsedDeny != null && lastUsedDeny._enabled) {
				denyCheck.setSelection(true);
				_deny_checked = true;
		}
		
		
		// Unchecked by default, so defaults are only overwritten when the user asks.
		_remember_settings = new Button(mainContainer, SWT.CHECK);
		_remember_settings.setLayoutData(BorderLayout.SOUTH);
		_remember_settings.setText(TextFactory.getText("StartRecordingDialog.prompt.remember_settings"));
				
		return mainContainer;		
	}
	
	/**
	 * Stored with Java object serialization; the explicit serialVersionUID must stay the same for
	 * files written earlier to keep loading.
	 */
	private static class DomainConfiguration implements Serializable 
	{
		
		private static final long serialVersionUID = -1354151657228087864L;
		
		public boolean _enabled;
		public HashSet<String> _domains;
		
		public DomainConfiguration(boolean enabled, HashSet<String> domains) {
			_enabled = enabled;
			_domains = domains;
		}
		
		public static DomainConfiguration empty() {
			return new DomainConfiguration(false, new HashSet<String>());
		}
	}
	
	/**
	 * Does nothing when either argument is null; a null domain set leaves the editor's current
	 * list in place.
	 */
	private static void setDomainConfiguration(DomainConfiguration configuration, DomainFilterEditor editor) 
	{
		if (editor == null) return;
		if (configuration == null) return;
		
		editor.setEnabled(configuration._enabled);
		
		if (configuration._domains != null) {
			editor.setDomainList(configuration._domains);
		}
	}
			
	/**
	 * Returns the stored domains only when the saved flag is on; null tells callers not to filter.
	 * A missing file gives an empty disabled configuration and therefore null.
	 */
	private static Set<String> getDomainSet(File configFile) {
				
		DomainConfiguration configuration = readDomainConfiguration(configFile);
		
		if (configuration._enabled) {
			return configuration._domains;
		}
				
		return null;
	}
	
	/**
	 * Static so the saved allow list can be read without opening the dialog.
	 */
	public static Set<String> getDefaultDomainAllows() {
		return getDomainSet(RECORDING_DOMAINS_ALLOW);
	}

	public static Set<String> getDefaultDomainDenies() {
		return getDomainSet(RECORDING_DOMAINS_DENY);
	}
	
	/**
	 * Turns a missing file, an I/O error or an unknown class into an empty disabled configuration
	 * instead of throwing; only the latter two are logged. The finally block closes the file
	 * stream on every path.
	 */
	private static DomainConfiguration readDomainConfiguration(File configFile) 
	{
		DomainConfiguration result = null;
		FileInputStream fis = null;
		
		try {

			fis = new FileInputStream(configFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			result = (DomainConfiguration)ois.readObject();
			ois.close();
		}		
		catch (FileNotFoundException e) {
			return DomainConfiguration.empty();
		}
		catch (IOException e) { 
			
			Debug.log.out("DomainFilterEditor - ", e);
			
			return DomainConfiguration.empty();
			
		} 
		catch (ClassNotFoundException e) {

			Debug.log.out("DomainFilterEditor - ", e);
			
			return DomainConfiguration.empty();
		}
		finally {
			if (fis != null) { try { fis.close(); } catch (IOException e) { } }
		}
		
		return result;
	}
	
	/**
	 * Overwrites the file; write errors are logged and swallowed, so the only effect is that the
	 * setting is not kept.
	 */
	private static void writeDomainConfiguration(DomainConfiguration c, File configFile) 
	{
		FileOutputStream fos = null;
		try {
			
			fos = new FileOutputStream(configFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			
			oos.writeObject(c);
			
			oos.close();
		}
		catch (IOException e) { Debug.log.out("DomainFilterEditor, couldn't write file - ", e); }
		finally {
			if (fos != null) { try { fos.close(); } catch (IOException e) { } }
		}
		
	}

	
	/**
	 * Reacts only to widgetSelected; each click sets the target's enabled state to the checkbox's
	 * current value.
	 */
	private static SelectionListener newWidgetEnablingSelectionListener(final Button toggle, final Control target) 
	{
		return new SelectionListener() 
		{
			public void widgetSelected(SelectionEvent e)
			{
				target.setEnabled(toggle.getSelection());				
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {				
			}			
		};		
	}
	
	/**
	 * Does not close directly. If the TestManager reports a failed open or an invalid repository
	 * it shows a message and stays open. An empty name gives a warning. A path that is not open
	 * yet disables OK and starts an asynchronous open; the dialog closes later from
	 * repositoryOpened. An open repository is validated and closed at once.
	 */
	protected void okPressed()
	{
		
		if (!TestManager.getInstance().getRepoOpenOk()) {
			repositoryOpenFailed(_repository_list.getText(), 2);
		}
		else if (!TestManager.getInstance().getRepoValid()) {
			setMessage(TextFactory.getText("StartRecordingDialog.warning.invalidrepo"),
					   IMessageProvider.WARNING);
		}
		else {
		
			_testcase = _testcase_field.getText();
			
			// Only the exact empty string is rejected; a name of spaces passes this check.
			if (_testcase.equals("")) {
				setMessage(TextFactory.getText("StartRecordingDialog.warning.emptytestcasename"),
						   IMessageProvider.WARNING);
			}
			else {
				
				String repository_name = _repository_list.getText();
	
				_repository = RepositoryManager.getInstance().getRepository(repository_name);
				
				if (_repository == null) {
									
					setMessage(TextFactory.getText("StartRecordingDialog.info.openingrepo", new Object[]{repository_name}),
							   IMessageProvider.INFORMATION);
					
					getButton(IDialogConstants.OK_ID).setEnabled(false);
					
					RepositoryManager.getInstance().openWptRepository(repository_name, this);
					
					// dialog is closed from the repository events so we
					// don't double close the dialog.
	
				}
				else {
	
					validateRepository(true);
				}
			}
		}
	}

	
	/**
	 * Meaningful after the dialog closed through a successful validation.
	 */
	public String getTestcaseName() {
		return _testcase;
	}
		
	
	public Repository getSelectedRepository() {
		return _repository;
	}

	public NetworkSpeedSetting getSelectedNetworkSpeed() {
		return _selected_network_speed;
	}

	
	public Set<String> getDomainAllowList()
	{		
		// Null when the checkbox is off, so callers can tell "no filter" apart from an empty set.
		return _allow_checked ? _allow_editor.getDomainList() : null;		
	}
		
	public Set<String> getDomainDenyList() 
	{
		return _deny_checked ? _deny_editor.getDomainList() : null;
	}

	
	/**
	 * May be called off the UI thread, so work is posted with asyncExec. Disposal is checked
	 * before posting and again inside, because the dialog can close in between. It re-enables OK,
	 * adopts the repository, re-suggests a name if the user has not typed one, and validates with
	 * close true.
	 */
	public void repositoryOpened(final Repository repository)
	{
		final Shell shell = getShell();
		if (shell == null || shell.isDisposed()) return;
		shell.getDisplay().asyncExec(new Runnable(){
			public void run() {
				
				if (shell.isDisposed()) return;
				
				recievedRepoEvent();
				
				if (_debug_progress) { Debug.log.out("StartRecordingDialog.repositoryOpened " + repository.getFilePath()); }
				
				_repository = repository;
				
				suggestTestcaseName();
				
				validateRepository(true);		
			}		
		});
	}
	
	
	/**
	 * A null repository is reported as an open failure with severity -1. With close false, success
	 * only restores the default message. This is the path for a combo selection; okPressed and
	 * repositoryOpened pass true. The repository path is saved on every success, whatever the
	 * remember checkbox says.
	 */
	void validateRepository(boolean close) 
	{
		if (_repository == null) {
			Debug.log.out(LOG_SOURCE + ".continueValidation() - null repository");
			repositoryOpenFailed(_repository_list.getText(), -1);
			return;
		}
		
		_testcase = _testcase_field.getText();
		
		// A testcase of the same name in the repository blocks recording with a warning.
		HTTPTestCase existing_testcase = _repository.getTestCase(_testcase);

		if (existing_testcase != null) {
			setMessage(TextFactory.getText("StartRecordingDialog.warning.testcasename"), IMessageProvider.WARNING);
		}
		else if (_repository instanceof WptRepository && !_repository.isWriteEnabled()) {
			setMessage(TextFactory.getText("StartRecordingDialog.warning.repounwriteable"), IMessageProvider.WARNING);
		}
		else {
			
			_selected_network_speed = _bandwidth_settings.getSelection();
			
			// save modified settings
			
			IDialogSettings dialogSettings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);

			dialogSettings.put(REPOSITORY_SETTING, _repository_list.getText());
			
			if (_remember_settings.getSelection()) {
				
				NetworkSpeedSettingManager manager = NetworkSpeedSettingManager.getInstance();
				
				manager.setDefaultRecordSetting(_selected_network_speed);
				
				// The editor's set is copied into a new HashSet because DomainConfiguration
				// declares that exact type.
				writeDomainConfiguration(new DomainConfiguration(_allow_checked, 
						new HashSet<String>(_allow_editor.getDomainList())), RECORDING_DOMAINS_ALLOW);
				
				writeDomainConfiguration(new DomainConfiguration(_deny_checked, 
						new HashSet<String>(_deny_editor.getDomainList())), RECORDING_DOMAINS_DENY);							
			}
						
			if (close) 
				super.okPressed();
			else 
				restoreDefaultMessage();
		}
	}

	
	/**
	 * Undoes the OK disable done in okPressed while a repository was being opened.
	 */
	void recievedRepoEvent() {
		
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

	
	/**
	 * The severity is only logged. Like repositoryOpened, it posts to the UI thread and rechecks
	 * disposal before re-enabling OK and warning.
	 */
	public void repositoryOpenFailed(final String repositoryName, int severity)
	{
		if (_debug_progress) { Debug.log.out(LOG_SOURCE + ".repositoryOpenFailed() - " + severity); }
		
		final Shell shell = getShell();
		if (shell == null || shell.isDisposed()) return;
		shell.getDisplay().asyncExec(new Runnable(){
			public void run() {
				
				if (shell.isDisposed()) return;
				
				recievedRepoEvent();

				setMessage(TextFactory.getText("StartRecordingDialog.warning.openfailed"), IMessageProvider.WARNING);
			}		
		});					
	}
	
	/**
	 * Once the user has typed a name, nothing is suggested again. Otherwise it collects the
	 * current repository's testcase names and asks NavigatorUtils.synthesizeName for a name built
	 * from the localized "recording" text that does not clash with them.
	 */
	void suggestTestcaseName() 
	{				
		if (!_auto_select_testcase_name) return;
		
		List<String> existingNames = new ArrayList<String>();
		
		if (_repository != null) {			
			for (HTTPTestCase tc : (List<HTTPTestCase>) (List) _repository.getTestcaseList()) {
				existingNames.add(tc.getName());
			}
		}
		
		String chosen_name = NavigatorUtils.synthesizeName(TextFactory.getText("recording"), existingNames);
		
		// Detach the listener so the programmatic update isn't treated as a manual edit

		_testcase_field.removeModifyListener(_manual_testcase_naming_listener);		
		_testcase_field.setText(chosen_name);
		_testcase_field.addModifyListener(_manual_testcase_naming_listener);
	}
	

	/**
	 * Read once when the class loads.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("StartRecordingDialog.progress");

	private static final String LOG_SOURCE = "StartRecordingDialog"; 
		
	private Repository _selected_repository;
		
	
	private boolean _allow_checked = false;
	
	private DomainFilterEditor _allow_editor;
	
	private boolean _deny_checked = false;
	
	private DomainFilterEditor _deny_editor;
	
	/**
	 * Both files live in the preferences location and are shared by every dialog instance and the
	 * static getters.
	 */
	private static final File RECORDING_DOMAINS_ALLOW = new File(SystemProperties.getPreferencesFileLocation(), "recording_domains.allow");
	private static final File RECORDING_DOMAINS_DENY  = new File(SystemProperties.getPreferencesFileLocation(), "recording_domains.deny");
	
	/**
	 * Stays true until the first manual edit of the name field.
	 */
	boolean _auto_select_testcase_name = true;

    private ModifyListener _manual_testcase_naming_listener = new ModifyListener()
    {
		public void modifyText(ModifyEvent e)
		{
			_auto_select_testcase_name = false;
			
			Text text_field = (Text)e.widget;
			
			// The listener removes itself after the first edit because the flag never goes back to
			// true; suggestTestcaseName returns early from then on and never re-adds it.
			text_field.removeModifyListener(this);
			
		}
    };
}
