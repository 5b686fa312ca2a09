/*
 * Wizard page where the user picks what to attach to a support request: two checkboxes for logs
 * and system info, plus one of none, a test case, a load test result, a repository or a local
 * file. createControl builds the widgets and ends by calling initFields, which fills three combos
 * from the RepositoryManager's repositories and keeps index-aligned lists of name/path pairs.
 * widgetSelected enables only the widgets of the clicked radio. When the page is hidden,
 * saveFields writes the choice into the SupportWizard, resolving entries back into objects by
 * repository path and clearing the fields of every other kind.
 */
package com.dalvinia.plugin.wpicore.support;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.collections.ObservableList;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AttachPage extends WizardPage implements SelectionListener
{
	private static final String NAME = "AttachPage";
	private Button _logs;
	private Button _sysinfo;
	private Button _tc;
	private Button _lt;
	private Button _repo;
	private Button _file;
	private Button _selectFile;
	private CCombo _testcases;
	private CCombo _loadtest;
	private CCombo _repository;
	/**
	 * Each entry is added in the same loop step as its combo item, so entry i of this list matches
	 * combo item i; saveFields relies on this to turn a combo index into a test case.
	 */
	private ArrayList<TCSelection> _tcList = new ArrayList<TCSelection>();
	/**
	 * Holds LTSelection entries aligned with the load test combo, the same way _tcList is aligned;
	 * the raw type means entries are cast when read back.
	 */
	private ArrayList _ltList = new ArrayList();
	private ValidatedText _text;
	private File _attachFile;
	/**
	 * Margin width in pixels of the hint composites, which indents the hint labels under the load
	 * test, repository and file rows.
	 */
	private int inset = 18;
	private Button _none;

	/**
	 * Create new WizardPage instance with specified name
	 */
	public AttachPage()
	{
		super(NAME);

		setTitle(TextFactory.getText("AttachPage.mytitle"));
		setDescription(TextFactory.getText("AttachPage.description"));
		// Starts incomplete; setVisible(true) marks it complete, so the page only counts as
		// complete once it has been shown.
		setPageComplete(false);
		setMessage(TextFactory.getText("AttachPage.message"));
	}//end AttachPage

	/**
	 * Create the GUI portion of the attach page
	 * 
	 * @param parent
	 *            the parent composite for this page
	 */
	@Override
	public void createControl(Composite parent)
	{
		// The cast assumes the page is hosted by a SupportWizard, whose shared form toolkit and
		// fields the page reads and writes.
		SupportWizard wizard = (SupportWizard) getWizard();

		FormToolkit toolkit = wizard.getFormToolkit();
		toolkit.setBackground(parent.getBackground());
		Form f = toolkit.createForm(parent);
		f.setText(TextFactory.getText("AttachPage.formtext"));
		setControl(f);

		Composite panel = f.getBody();

		//Setup general layout
		GridLayout gridlayout = new GridLayout(3, false);
		gridlayout.marginHeight = 0;
		gridlayout.verticalSpacing = 5;
		panel.setLayout(gridlayout);

		Composite cb_panel = toolkit.createComposite(panel);
		RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		rl.fill = false;
		cb_panel.setLayout(rl);
		cb_panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		_logs = new Button(cb_panel, SWT.CHECK);
		_logs.setText(TextFactory.getText("AttachPage.logs"));
		_logs.setSelection(true);
		_sysinfo = new Button(cb_panel, SWT.CHECK);
		_sysinfo.setText(TextFactory.getText("AttachPage.sysinfo"));
		// Logs default to checked, while the system info box starts from the wizard's saved
		// _msinfo value.
		_sysinfo.setSelection(wizard._msinfo);

		//enable msinfo only on windows
		_sysinfo.setEnabled(SystemFactory.getInstance().getSystem().isWindows());

		// create spacer row
		Spacer s = new Spacer(panel, 10, 5);
		s.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

		Label selectLabel = new Label(panel, SWT.NONE);
		selectLabel.setText(TextFactory.getText("AttachPage.select"));
		selectLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

		_none = new Button(panel, SWT.RADIO);
		_none.setText(TextFactory.getText("AttachPage.none"));
		_none.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 3, 1));
		// All radios share the panel as parent, so SWT makes them mutually exclusive; None starts
		// selected unless initFields preselects a test case.
		_none.setSelection(true);
		_none.addSelectionListener(this);
		
		// create spacer row
		s = new Spacer(panel, 10, 5);
		s.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

		_tc = new Button(panel, SWT.RADIO);
		_tc.setText(TextFactory.getText("Testcase:"));
		_tc.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_tc.addSelectionListener(this);

		// Read-only, so the user can only pick listed items, which keeps the selection index valid
		// for _tcList.
		_testcases = new CCombo(panel, SWT.BORDER | SWT.READ_ONLY);
		_testcases.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		// create spacer row
		s = new Spacer(panel, 10, 5);
		s.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

		_lt = new Button(panel, SWT.RADIO);
		_lt.setText(TextFactory.getText("AttachPage.loadtest"));
		_lt.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_lt.addSelectionListener(this);
		_loadtest = new CCombo(panel, SWT.BORDER | SWT.READ_ONLY);
		_loadtest.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		Composite textc = new Composite(panel, SWT.NONE);
		gridlayout = new GridLayout(1, false);
		gridlayout.marginWidth = inset;
		gridlayout.marginHeight = 0;
		gridlayout.verticalSpacing = 0;
		textc.setLayout(gridlayout);
		textc.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		Label tl = new Label(textc, SWT.NONE);
		tl.setText(TextFactory.getText("AttachPage.loadtest_additional"));

		// create spacer row
		s = new Spacer(panel, 10, 5);
		s.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

		_repo = new Button(panel, SWT.RADIO);
		_repo.setText(TextFactory.getText("AttachPage.repo"));
		_repo.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_repo.addSelectionListener(this);
		_repository = new CCombo(panel, SWT.BORDER | SWT.READ_ONLY);
		_repository.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		textc = new Composite(panel, SWT.NONE);
		gridlayout = new GridLayout(1, false);
		gridlayout.marginWidth = inset;
		gridlayout.marginHeight = 0;
		gridlayout.verticalSpacing = 0;
		textc.setLayout(gridlayout);
		textc.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		tl = new Label(textc, SWT.NONE);
		tl.setText(TextFactory.getText("AttachPage.repo_additional"));
		tl.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// create spacer row
		s = new Spacer(panel, 10, 5);
		s.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

		_file = new Button(panel, SWT.RADIO);
		_file.setText(TextFactory.getText("File:"));
		_file.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_file.addSelectionListener(this);

		// Read-only: it is only filled by the browse dialog and shows the file name without its
		// directory.
		_text = new ValidatedText(panel, SWT.BORDER | SWT.READ_ONLY);
		_text.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

		_selectFile = new Button(panel, SWT.PUSH);
		_selectFile.setText(TextFactory.getText("..."));
		_selectFile.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_selectFile.addSelectionListener(this);

		textc = new Composite(panel, SWT.NONE);
		gridlayout = new GridLayout(1, false);
		gridlayout.marginWidth = inset;
		gridlayout.marginHeight = 0;
		gridlayout.verticalSpacing = 0;
		textc.setLayout(gridlayout);
		textc.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		tl = new Label(textc, SWT.NONE);
		tl.setText(TextFactory.getText("AttachPage.file_additional"));
		tl.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// load fields from the repositories and the wizard
		initFields();

	}//end createControl

	/**
	 * Change the state of the page visibility
	 * 
	 * @param b
	 *            the state of the page visibility
	 */
	@Override
	public void setVisible(boolean b)
	{
		super.setVisible(b);

		// Showing the page marks it complete; hiding it, whether going forward or back, stores the
		// choice in the wizard.
		if (b == true)
		{
			setPageComplete(true);
		}
		else
		{
			// save any data that was entered into the form
			saveFields();

		}
	}//end setVisible

	/**
	 * Returns the next wizard page
	 * 
	 * @return the next page for the wizard
	 */
	@Override
	public IWizardPage getNextPage()
	{
		SupportWizard wizard = (SupportWizard) getWizard();
		// The sending page follows no matter which attachment was chosen.
		return wizard._sendingPage;
	}//end getNextPage

	/**
	 * Load all of the fields on the form
	 */
	private void initFields()
	{	
		//For each repository, add all of its test cases and load tests to the dropdowns
		ObservableList list = RepositoryManager.getInstance().getRepositoryList();
		// Each repository adds its file path to the repository combo and one labelled entry per
		// test case and load test, e.g. a test case "Login" in a repository with short name "Main"
		// shows as "Login (Main)".
		if(list != null && !list.isEmpty()) {
			// Holds the list's monitor while iterating, so other code that synchronizes on the
			// same list cannot change it mid-loop.
			synchronized(list) {
				for(Iterator ri = list.iterator(); ri.hasNext();) {
					Repository repository = (Repository)ri.next();
					String path = repository.getFilePath();
					_repository.add(path);
					String repoName = repository.getShortName();
					for(Iterator ti = repository.getTestcaseList().iterator();ti.hasNext();) {
						HTTPTestCase tc = (HTTPTestCase)ti.next();
						_testcases.add(tc.getName() + " (" + repoName + ")");
						// Stores the file path rather than the short name, because the selection
						// classes look the repository up again by this path.
						_tcList.add(new TCSelection(tc.getName(), path));
					}		
					for(Iterator ti = repository.getTestResultList().iterator();ti.hasNext();) {
						LoadtestResult lr = (LoadtestResult)ti.next();
						_loadtest.add(lr.getName() + " (" + repoName + ")");
						_ltList.add(new LTSelection(lr.getName(), path));
					}
				}//end repoList
			}//end lock list
		}//end if repo list exists		
		
		//Disable everything initially, and then only enable the selected one
		_testcases.setEnabled(false);
		_loadtest.setEnabled(false);
		_repository.setEnabled(false);
		
		SupportWizard wizard = (SupportWizard) getWizard();
		// When the wizard starts with a test case, each entry is resolved through the repository
		// manager and compared by identity (==), so only the very same HTTPTestCase instance
		// causes preselection.
		if (wizard._testcase != null)
		{
			//Set the selection to be the test case that the user clicked on
			int idx = -1;
			for(int i = 0; i < _tcList.size(); i++) {
				if(_tcList.get(i).getTestCase() == wizard._testcase) {
					idx = i;
					break;
				}
			}
			if(idx >= 0) {
				_testcases.select(idx);
				_testcases.setEnabled(true);
				_none.setSelection(false);
				_tc.setSelection(true);
			}
		}
		// Without a preselection each combo defaults to its first item, so picking a radio gives a
		// valid index; an empty combo keeps index -1 and saveFields then flags an error.
		if(_testcases.getItemCount() > 0 && _testcases.getSelectionIndex() == -1) {
			_testcases.select(0);				
		}
		if(_loadtest.getItemCount() > 0) {
			_loadtest.select(0);				
		}
		if(_repository.getItemCount() > 0) {
			_repository.select(0);				
		}
		// The file text and browse button stay disabled until the File radio or browse button is
		// clicked.
		setFileSelection(false);

	}//end initFields

	/**
	 * Save the selected attachment into the wizard
	 * 
	 */
	private void saveFields()
	{
		SupportWizard wizard = (SupportWizard) getWizard();

		wizard._includeLogs = _logs.getSelection();
		wizard._msinfo = _sysinfo.getSelection();
		boolean error = false;
		// Radios are checked in the order test case, load test, repository, file, none; each
		// branch sets its own field and nulls the others, so a choice from an earlier visit does
		// not linger.
		if(_tc.getSelection()) {
			//They chose a test case
			int idx = getComboIndex(_testcases);
			if(idx >= 0) {
				// Valid because initFields added combo items and list entries together, so index
				// idx names the same test case in both.
				TCSelection tc = _tcList.get(idx);
				wizard._testcase = tc.getTestCase();
				wizard._results = null;
				wizard._repository = tc.getRepository();
				wizard._file = null;
			} else {
				error = true;
			}
		} else if(_lt.getSelection()) {
			//They chose a load test
			int idx = getComboIndex(_loadtest);
			if(idx >= 0) {
				LTSelection lt = (LTSelection)_ltList.get(idx);
				wizard._results = lt.getTest();
				wizard._testcase = null;
				wizard._repository = lt.getRepository();
				wizard._file = null;
			} else {
				error = true;
			}
		} else if(_repo.getSelection()) {
			//They chose a repository
			int idx = getComboIndex(_repository);
			if(idx >= 0) {
				String name = _repository.getItem(idx);
				// The combo text is the repository file path, used as the lookup key; a null
				// result means no repository is registered under it any more.
				Repository r = RepositoryManager.getInstance().getRepository(name);
				if(r != null) {
					wizard._repository = r;
					wizard._results = null;
					wizard._testcase = null;
					wizard._file = null;
				} else {
					error = true;
				}
			} else {
				error = true;
			}
		} else if(_file.getSelection()) {
			//They chose a file
			wizard._file = _attachFile;
			wizard._results = null;
			wizard._testcase = null;
			wizard._repository = null;
		} else if(_none.getSelection()) {
			//They chose nothing to attach
			wizard._file = null;
			wizard._results = null;
			wizard._testcase = null;
			wizard._repository = null;
		}
		// Any failed lookup clears every attachment field and sets _success to false, which makes
		// SupportFinishedPage show its error panel.
		if(error) {
			wizard._success = false;
			wizard._results = null;
			wizard._testcase = null;
			wizard._repository = null;
			wizard._file = null;
		}

	}//end saveFields

	/*
	 * Determine what the combo index is, to handle empty lists
	 */
	private int getComboIndex(CCombo c) {
		// Returns the selection only when it lies inside the item range, e.g. 3 items with
		// selection 1 gives 1, while an empty combo or a selection of -1 gives -1.
		int ret = -1;
		int idx = c.getSelectionIndex();
		if(c.getItemCount() > 0 && 
			idx >= 0 && idx < c.getItemCount()) {
			ret = idx;		
		}
		return ret;
	}
	
	/*
	 * Disable all of the selections
	 */
	private void disableAll() {
		// Turns everything off so the caller can then enable just the widgets of the clicked
		// radio.
		_loadtest.setEnabled(false);
		_repository.setEnabled(false);
		_testcases.setEnabled(false);
		setFileSelection(false);
	}
	
	/**
	 * Respond to widget selections
	 * 
	 * @param e
	 *            the selection event that occurred
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Also runs for the None radio, which leaves every input disabled, and for the browse
		// button.
		disableAll();
		if (e.getSource() == _tc)
		{
			_testcases.setEnabled(true);
		}
		else if (e.getSource() == _lt)
		{
			_loadtest.setEnabled(true);
		}
		else if (e.getSource() == _repo)
		{
			_repository.setEnabled(true);
		}
		else if (e.getSource() == _file)
		{
			setFileSelection(true);
		}
		else if (e.getSource() == _selectFile)
		{
			// Keeps the file widgets enabled while browsing; the "*.*" filter lists all files.
			setFileSelection(true);
			//Launch the file dialog
			FileDialog fd = new FileDialog(this.getShell(), SWT.OPEN);
			fd.setText(TextFactory.getText("AttachPage.dialog"));
			String[] filterExt = { "*.*" };
			fd.setFilterExtensions(filterExt);
			String selected = fd.open();
			// A cancelled dialog returns null, so the previously chosen file and its displayed
			// name stay in place.
			if (selected != null && !selected.equals(""))
			{
				_attachFile = new File(selected);
				_text.setText(_attachFile.getName());
			}
		}

	}//end widgetSelected

	/**
	 * Toggles the browse button and file name text together so they are always in the same state.
	 */
	private void setFileSelection(boolean b) {
		_selectFile.setEnabled(b);
		_text.setEnabled(b);
	}
	
	/**
	 * Respond to widget default selections
	 * 
	 * @param e
	 *            the selection event that occurred
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{

	}//end widgetDefaultSelected
		
	/**
	 * Keeps only names and resolves the live objects through RepositoryManager on every call, so
	 * the result reflects the repository's current contents at save time.
	 */
	private class LTSelection {
		private String _name;
		private String _repository;
		
		public LTSelection(String name, String repo) {
			_name = name;
			_repository = repo;
		}
		
		public LoadtestResult getTest() {
			return RepositoryManager.getInstance().getRepository(_repository).getTestResult(_name);
		}
		
		public Repository getRepository() {
			return RepositoryManager.getInstance().getRepository(_repository);
		}
		
	}

	/**
	 * Same name-only scheme as LTSelection; initFields calls getTestCase on each entry when
	 * looking for the wizard's current test case.
	 */
	private class TCSelection {
		private String _testcase;
		private String _repository;
		
		public TCSelection(String name, String repo) {
			_testcase = name;
			_repository = repo;
		}
		
		public HTTPTestCase getTestCase() {
			return RepositoryManager.getInstance().getRepository(_repository).getTestCase(_testcase);
		}
		
		public Repository getRepository() {
			return RepositoryManager.getInstance().getRepository(_repository);
		}
	}
	
}//end AttachPage
