package com.dalvinia.plugin.wpicore.navigator;

import com.aldelix.command.Command;
import com.aldelix.param.DataSet;
import com.aldelix.param.DataSetUsageLocator;
import com.aldelix.param.DatasetExportProvider;
import com.aldelix.trainer.command.AddProfileCommand;
import com.aldelix.trainer.command.DeleteDataSetCommand;
import com.aldelix.trainer.command.DeleteProfileCommand;
import com.aldelix.trainer.command.ListCopyCommand;
import com.aldelix.trainer.command.PasteDataSetCommand;
import com.aldelix.trainer.command.PasteLoadProfileCommand;
import com.aldelix.trainer.command.PasteTestCaseCommand;
import com.aldelix.trainer.command.RewriteDatasetReferences;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.datamodel.CsvStatsExporter;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.DeleteResultsWarningDialog;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.LoadProfilePropertiesDialog;
import com.dalvinia.plugin.wpicore.dialogs.NavigatorDialog;
import com.dalvinia.plugin.wpicore.dialogs.ReportExportDialog;
import com.dalvinia.plugin.wpicore.dialogs.StatisticsExportDialog;
import com.dalvinia.plugin.wpicore.dialogs.TestcasePropertiesDialog;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditDialog;
import com.dalvinia.plugin.wpicore.editors.dataset.ImportDatasetActionDelegate;
import com.dalvinia.plugin.wpicore.editors.dataset.ReloadDatasetAction;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.LoadtestReportSettingsDialog;
import com.dalvinia.plugin.wpicore.editors.reports.OpenBaselineReportAction;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.OpenTestcaseReportAction;
import com.dalvinia.plugin.wpicore.navigator.actions.CopyAction;
import com.dalvinia.plugin.wpicore.navigator.actions.CutAction;
import com.dalvinia.plugin.wpicore.navigator.actions.DeleteAction;
import com.dalvinia.plugin.wpicore.navigator.actions.PasteAction;
import com.dalvinia.plugin.wpicore.navigator.view.DatasetElement;
import com.dalvinia.plugin.wpicore.navigator.view.DatasetNode;
import com.dalvinia.plugin.wpicore.navigator.view.LoadProfileElement;
import com.dalvinia.plugin.wpicore.navigator.view.LoadTestNode;
import com.dalvinia.plugin.wpicore.navigator.view.LoadTestResultsElement;
import com.dalvinia.plugin.wpicore.navigator.view.NavContainerElement;
import com.dalvinia.plugin.wpicore.navigator.view.NavigatorContentProvider;
import com.dalvinia.plugin.wpicore.navigator.view.NavigatorElement;
import com.dalvinia.plugin.wpicore.navigator.view.NavigatorLabelProvider;
import com.dalvinia.plugin.wpicore.navigator.view.NavigatorTreeListener;
import com.dalvinia.plugin.wpicore.navigator.view.RepositoryNode;
import com.dalvinia.plugin.wpicore.navigator.view.TestcaseElement;
import com.dalvinia.plugin.wpicore.navigator.view.TestcaseNode;
import com.dalvinia.plugin.wpicore.playback.StartLoadTestAction;
import com.dalvinia.plugin.wpicore.recording.StartRecordingAction;
import com.dalvinia.plugin.wpicore.repository.CoreRepoSaveManager;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.configurator.OpenConfigurationWizardAction;
import com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger.ManualMergeWizard;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.TooltipController;
import com.dalvinia.swt.async.AsyncProxy;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.NameManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.collections.ListObserver;
import org.apache.commons.collections.ObservableList;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.operations.OperationHistoryActionHandler;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.ViewPart;

/**
 * View class for the navigator.  Controls the actions taken by the events
 * that occur during use of the navigator.
 */
public class NavigatorView extends ViewPart implements IInputValidator, SelectionListener, ListObserver, 
		ISelection, ISelectionProvider, OpenRepositoryListener 
{
	private Menu _menu;
	private NavigatorMenuManager _menuManager;
	private Composite _body;
	private ArrayList _observed = new ArrayList(); // list of observables that have been observed (lists of repositories)
	private ObservableList repoList = null;	
	private IMemento memento;
	/**
	 * Saved (path, flags) pairs read at startup; see buildTreeRestoreInfo.
	 */
	private Object[] restoreArray = new Object[0];
	private ListenerList changeListeners;

	private Repository _selectedRepo;

	private HTTPTestCase _selectedTC;
	private DataSet _selectedDataset;
	private LoadProfile _selectedProfile;
	private LoadtestResult _selected_loadtest_result;
	private NavigatorView _instance;
	private TreeViewer _viewer;
	private NavigatorContentProvider _contentProvider;
	private ArrayList _nodeData; // list of Repositories
	private Object _cutCopyObject = null; // Object cut or copied from the tree
	private NavigatorTreeListener _treeListener;
	private RepositoryListener _repoListener;
	private RefreshManager.Refreshable _refreshable;
	/**
	 * Root of every undo context this view creates; Undo and Redo are bound to it.
	 */
	private final IUndoContext _root_undo_context = new UndoContext();
	private IOperationHistory _undo_history;
	private OperationHistoryActionHandler _undo_action;
	private OperationHistoryActionHandler _redo_action;
	
	public static final String ID = "com.dalvinia.plugin.wpicore.navigator.NavigatorView";
	private static final String REPO_SELECTED = "NavigatorView.SELECTION"; // preference setting value for the 
														// selection
	public static final String RECENTLY_USED_NAME = "nav.ru"; // namespace for preference setting
	public static final String COPY_STRING = "copyrepo";
	public static final String RENAME_STRING = "reponame";
	private static final NavigatorManager navManager = NavigatorManager.getInstance();
	/**
	 * Only MAX_RECENTLY_USED_REPOS - 1 paths are written; see updateRecentlyUsed.
	 */
	private static final int MAX_RECENTLY_USED_REPOS = 10;
	/**
	 * Separates the expansion flags inside one restore entry, while "," separates the entries.
	 */
	private static final String PERSISTANT_NAV_ELEMENT_NAME_SEPARATOR = "::";

	/**
	 * Hands the repository being added to the UI runnable in addTreeData.
	 */
	private Repository _openRepo;
	
	private List _elementsRemovedList;
	/**
	 * Queue of list additions waiting for the UI, emptied by processElementsAdded.
	 */
	private ArrayList elemsAdded = new ArrayList();
	
	private DelayOperation _delayOp;
	
	public static boolean _debug_progress = DebugProperties.
		getDebugState("NavigatorView.progress");
	
	/**
	 * The brain behind the GUI for the navigator
	 */
	public NavigatorView()
	{
		if(_debug_progress) Debug.log.out("NavigatorView() -");
		changeListeners = new ListenerList();
		_instance = this;
		_nodeData = new ArrayList();
	}
	
	/** 
	 * Initialize the view
	 * @param site The site for the NavigatorView
	 * @param memento The memento for the NavigatorView
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException 
	{
		super.init(site, memento);
		this.memento = memento;
		
		// This view, not the TreeViewer, is the site's selection provider, so workbench selection
		// events come from selectionOccurred and setSelection.
		getSite().setSelectionProvider(this);
		
		// The operation history is shared across the workbench; this view keeps its own operations
		// apart by undo context.
		_undo_history = site.getWorkbenchWindow().getWorkbench().getOperationSupport().getOperationHistory();
	}

	/**
	 * Set the focus to the body
	 */
	public void setFocus() 
	{
		_body.setFocus();
	}
	
	/**
	 * Set up the navigator tree controls
	 * @param parent The parent for the controls
	 */
	public void createPartControl(Composite parent) 
	{
		if(_debug_progress) Debug.log.out("NavigatorView.createPartControl() -");
		_body = new Composite(parent, SWT.NULL);
		_body.setLayout(new GridLayout(1, false));
		
		final Tree tree = new Tree(_body, parent.getStyle());
		
		_menu = new Menu(_body);
		_menuManager = new NavigatorMenuManager(tree, _menu, this);
	
		_viewer = new TreeViewer(tree);

		// RefreshManager refreshes the whole viewer through this callback.
		_refreshable = new RefreshManager.Refreshable() {
			public void refreshNow() {
				_viewer.refresh();
			}
		};
		RefreshManager.getInstance().addRefreshable(_refreshable);

		_contentProvider = new NavigatorContentProvider(this);
		_viewer.setContentProvider(_contentProvider);
		
		NavigatorLabelProvider labelProvider = new NavigatorLabelProvider(this);
		_viewer.setLabelProvider(labelProvider);
		
		tree.setToolTipText("");
		_treeListener = new NavigatorTreeListener(this);
		
		new TooltipController(tree, labelProvider, 1);
		
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.grabExcessHorizontalSpace = true;
		tree.setLayoutData(layoutData);
		
		// A click updates the selection, and a double-click also runs the element's
		// processSelection.
		tree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleTreeSelection();
			}
    	});
    	tree.addListener(SWT.MouseDoubleClick, new Listener() {
    		public void handleEvent(Event event) {
    			treeItemSelected();
    		}
    	});
    	
    	// Repository events reach the tree through an AsyncProxy bound to the tree widget. One
    	// listener instance serves every open repository and is removed in removeReferencesTo and
    	// dispose.
    	_repoListener = AsyncProxy.createUndisposedAsyncProxy(tree, new RepositoryListener() {
			public void itemRemoved(Repository r, Object o) {
				_contentProvider.removeItem(o, r);
				if (r.getTestcaseList().contains(_selectedTC)) {
					_selectedTC = null;
				}
				if (r.getDatasetList().contains(_selectedDataset)) {
					_selectedDataset = null;
				}
				if (r.getProfileList().contains(_selectedProfile)) {
					_selectedProfile = null;
				}
				if (r.getTestResultList().contains(_selected_loadtest_result)) {
					_selected_loadtest_result = null;
				}
				if (o instanceof LoadtestResult) {
					// Drops the undo history of a removed load test result so undo can no longer
					// act on it.
					_undo_history.dispose(getTestResultUndoContext(r, (LoadtestResult)o), false, false, true);
				}
			}

			public void itemAdded(Repository r, Object o) {
				if(o instanceof HTTPTestCase) {
					HTTPTestCase tc = (HTTPTestCase)o;
					_contentProvider.addItem(tc, r);
					// While recording, a testcase added to the repository becomes the selected
					// testcase.
					if (Recorder.getInstance().getRecording()) {
						_selectedTC = tc;
					}
				}
				else if(o instanceof DataSet || o instanceof LoadProfile ||
						o instanceof LoadtestResult) {
					_contentProvider.addItem(o, r);

				}
			}
		}, RepositoryListener.class);

		//register the menu for the view
		_body.setMenu(_menu);
		
		//register the menu for the navigation tree
		_viewer.getTree().setMenu(_menu);
		_menuManager.initMenu();
        
		getSite().getWorkbenchWindow().getWorkbench().getHelpSystem().setHelp(_body, "com.dalvinia.analyzer.help.navigator_view");
        
		repoList = RepositoryManager.getInstance().getRepositoryList();
		
		ArrayList openedPaths = new ArrayList();
		
		// load the settings
		IDialogSettings settings = navManager.getSettings();
		String selectionText = null;
		// A memento from the workbench takes precedence; the dialog settings copy is the fallback
		// when the view starts without one.
		if(memento != null) {
			selectionText = memento.getString(REPO_SELECTED);
		}
		else {
			selectionText = settings.get(REPO_SELECTED);
		}
		
		// Holds the tree's lock while restoring. repositoryOpened takes the same lock, so a
		// repository that finishes opening can't be added in the middle of this loop.
		synchronized(tree) {
			if(selectionText != null) {
				// Splitting on "," drops the empty entry after the trailing comma that
				// buildTreeRestoreInfo writes. The array then holds two entries per saved item.
				restoreArray = new StructuredSelection(
						selectionText.split(",")).toArray();
			}
			
			if(!repoList.isEmpty()) {
				synchronized(repoList) {
					Iterator iter = repoList.iterator();
					while(iter.hasNext()) {
						Repository repo = (Repository)iter.next();
						openedPaths.add(repo.getFilePath());
						addTreeData(repo);
					}
				}
			}
			
			// now open any repositories that weren't opened before that are listed in the settings
			for(int i=0; i<restoreArray.length; i+=2) {
				String filePath = (String)restoreArray[i];
				File f = new File(filePath);
				if(f.exists() && !openedPaths.contains(filePath)) {
					// The outcome comes back through this view's OpenRepositoryListener methods.
					RepositoryManager.getInstance().openWptRepository(filePath, this);
				}
				else if(!f.exists()) {
					if (!f.toString().equals("")) {
						Debug.log.out("NavigatorView.createPartControl(): Repository not found: " + f.toString());
					}
				}
				else {
					// expand the node if necessary
					String[] expanded = ((String)restoreArray[i+1]).split(PERSISTANT_NAV_ELEMENT_NAME_SEPARATOR);
					// A single flag covers only the repository node. Flags are applied only when
					// they also cover its children.
					if (expanded.length > 1) {
						TreeItem[] childItems = _viewer.getTree().getItems();
						for (int j = 0; j < childItems.length; j++) {
							RepositoryNode node = (RepositoryNode) childItems[j].getData();
	
							if (node.getFullText().equals(filePath)) {
								List children = new LinkedList();
								children.add(node);
								children.addAll(node.getChildren());
								// If the number of children differs from the saved flags, the
								// flags can't be matched to nodes and are ignored.
								if (children.size() == expanded.length) {
									for (ListIterator iterator = children.listIterator(); iterator.hasNext(); ) {
										NavContainerElement ne = (NavContainerElement) iterator.next();
										boolean setExpanded = Boolean.parseBoolean(expanded[iterator.previousIndex()]);
										ne.setExpanded(setExpanded);
									}
								}
							}
						}
					}
				}
	
			}
			
			// now at the end to make sure no half-built lists will be sent off on separate threads
			repoList.addObserver(this);
		}
		
		hookGlobalActions();
	}	
	
	/**
	 * Hook up the clipboard, delete and undo/redo actions.
	 */
	private void hookGlobalActions()
	{
		IActionBars bars = getViewSite().getActionBars();
		bars.setGlobalActionHandler(ActionFactory.COPY.getId(), new CopyAction(
				TextFactory.getText("Copy"), SWT.NONE));
		bars.setGlobalActionHandler(ActionFactory.CUT.getId(), new CutAction(TextFactory.getText("Cut"),
				SWT.NONE));
		bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), new DeleteAction(TextFactory.getText("Delete"),
			SWT.NONE));
		bars.setGlobalActionHandler(ActionFactory.PASTE.getId(), new PasteAction(TextFactory.getText("Paste"),
			SWT.NONE));
		
		// Undo and Redo work on the root context. Repository and result contexts list it as a
		// match, so their operations show up here.
		_undo_action = new UndoActionHandler(getSite(), _root_undo_context);
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), _undo_action);
		_redo_action = new RedoActionHandler(getSite(), _root_undo_context);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), _redo_action);
		
		bars.updateActionBars();
	}// function
	
	/**
	 *  Builds the menu for the recently used menu item.
	 */
	public void buildRecentlyUsedMenu() {
		
		if(_debug_progress) Debug.log.out("NavigatorView.buildRecentlyUsedMenu() -");

		// Runs synchronously on the UI thread because it changes menu items. Repositories already
		// open in the navigator are left out of the menu.
		getSite().getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
				// check preference and add any items specified in settings that aren't in the
				// list of added items
				String[] recentItems = NavigatorManager.getRecentlyUsedRepositories();
				for(int i=0; i<recentItems.length; i++) {
					String item = recentItems[i];
					boolean contained = false;
					for(int j=0; j<_nodeData.size(); j++) {
						if(((Repository)_nodeData.get(j)).getFilePath().equals(item)) {
							contained = true;
						}
					}
					if(!contained) {
						StructuredSelection sel = 
							new StructuredSelection(item.split("/"));
						Object[] objects = sel.toArray();
						String text = "";
						if(objects[objects.length-1] != null) {
							text = (String)objects[objects.length-1];
						}

						if(!text.equals("")) {
							_menuManager.addToRecentlyUsed(text, item);
						}
					}
				} // for (String item : recentItems)
				
				// check status
				_menuManager.checkRecentlyUsedStatus();
			} // run()
		});
		
	} // buildRecentlyUsedMenu()
	
	/**
	 * Resets and builds the recently used menu
	 */
	public void resetAndBuildRecentlyUsed()
	{
		_menuManager.resetRecentlyUsed();
		buildRecentlyUsedMenu();
	}

	/**
	 * Adds data to the tree when opening or creating a 
	 * repository.
	 * 
	 * @param repository The repository that should be
	 * added to the navigator 
	 */
	private void addTreeData(Repository repository)
	{
		if(_debug_progress) Debug.log.out("NavigatorView.addTreeData() -");
		
		// The repository reaches the runnable through _openRepo, and syncExec runs it before this
		// method returns. The listener is registered before the duplicate check, and a repository
		// already in _nodeData, or closed again before its open got here, isn't added.
		_openRepo = repository;
		if(this._instance == null) {
			return;
		}
		getSite().getPage().getWorkbenchWindow().getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
				_openRepo.addRepositoryListener(_repoListener);
				if(_nodeData.contains(_openRepo) || !repoList.contains(_openRepo)) {
					return;
				}
				_nodeData.add(_openRepo);
				_contentProvider.addItem(_openRepo, null);
				buildRecentlyUsedMenu();
				restoreExpandedState(_openRepo);
				_openRepo = null;
			}
		});

	}

	/**
	 * Update the state when the tree item is selected.
	 */
	public void treeItemSelected() {
       	TreeItem[] selectedItems = _viewer.getTree().getSelection();
    	if(selectedItems.length == 0) {
    		return;
    	}
    	NavigatorElement ne = (NavigatorElement)selectedItems[0].getData();
    	ne.processSelection();
	}

	/**
	 * Calls setupSelectionItems method.  This gets the list
	 * of selections from the tree and sets the items so that
	 * they are used properly for carrying out actions.
	 * 
	 */
	public void widgetSelected(SelectionEvent e) 
	{
		// Menu items also report through this listener, and they must not change the tree
		// selection.
		if (e.getSource().getClass() == MenuItem.class) {
			// an event fired by a menuItem - shouldn't select
			// a different tree element
			Debug.log.out("NavigatorView.widgetSelected() - invalid selection");
			return;
		}
			
		setupSelectionItems();

		Object[] listenerList = changeListeners.getListeners();
		for(int i=0; i<listenerList.length; i++) {
			if(listenerList[i] instanceof ISelectionListener) {
				ISelectionListener listener = (ISelectionListener)listenerList[i];
				listener.selectionChanged(this, getSelection());
			}
		}
		
	}// method
	
	/**
	 * Opens a dialog for viewing the properties of the selected testcase,
	 * load profile or load test result.
	 */
	public void handleProperties()
	{
		if(getSelectedTC() != null) {
			Shell shell = getSite().getShell();
			TestcasePropertiesDialog tpd = new TestcasePropertiesDialog(shell, _selectedRepo, getSelectedTC());
			if (tpd.open() == TestcasePropertiesDialog.OK) {
				WPEditor editor = (WPEditor)EditorManager.getInstance().findEditorFromSelection(
							new TestcaseSelection(_selectedTC, _selectedRepo, ID));
				if (editor != null) {
					editor.testcaseModified(editor.getTestcase());
				}
			}
		}
		else if(getSelectedProfile() != null) {
			new LoadProfilePropertiesDialog(getSite().getShell(), getSelectedProfile()).open();
		}
		else if(getSelectedTestResults() != null) {
			new LoadtestReportSettingsDialog(getSite().getShell(), getSelectedTestResults()).open();
		}
	}// method

	/**
	 * Handle the copy event by setting _cutCopyObject to the selected item
	 * and copying it.
	 */	
	public void handleCopy()
	{
		handleCopyRename(COPY_STRING, true);
	}
	
	/**
	 * Gets the tree item to be renamed.
	 */
	public void handleRename() 
	{
		handleCopyRename(RENAME_STRING, false);
	}
	
	/**
	 * Performs a cut of the selection
	 */
	public void handleCut() 
	{
		// Order matters: handleDelete clears every selected-item field at its end, so the copy has
		// to run first while the selection is still set.
		handleCopy();
		handleDelete();
	}

	/**
	 * Gets rid of the work done to the profile.
	 */
	public void handleObliterate()
	{
		TreeItem[] selectionItems = _viewer.getTree().getSelection();
		// only applies to recorded testcases
		if(selectionItems[0].getData() instanceof TestcaseElement) {
			// Ask the user
			MessageDialog md = new MessageDialog(
					getSite().getShell(), 
					TextFactory.getText("Warning"),    //$NON-NLS-1$
                    null, // accept the default window icon
					TextFactory.getText("NavigatorView.reset_warning"),   //$NON-NLS-1$
					MessageDialog.WARNING, 
                    new String[]{
							TextFactory.getText("Reset_PRO_Content"),    //$NON-NLS-1$
							TextFactory.getText("Cancel")    //$NON-NLS-1$
                    }, 
					1);		

			// Any answer other than the reset button, including closing the dialog, stops here.
			// The default button is Cancel.
			int result = md.open();
			if(result != 0) {
				return;
			}
			
			TestcaseElement tailElement = (TestcaseElement)selectionItems[0].getData();
			HTTPTestCase tc = tailElement.getTestcase();
			// After the reset, the configuration wizard opens, then dynamic content is rescanned
			// and the views are refreshed.
			tc.obliterate();
			OpenConfigurationWizardAction.createWizard(new TestcaseSelection(tc, _selectedRepo, ID), getSite()).open();
			
			// rescan for dynamic content
			tc.scanForDynamicContent();
			RefreshManager.getInstance().refreshNow(getSite().getShell().getDisplay());
		}
	}// function
	
	/**
	 * Handles a copy or rename request of a navigator item.  If it is a copy request, the
	 * selected item is pushed into a ListCopyCommand.  For a rename, the tree listener
	 * handles the edit.
	 * 
	 * @param text The key suffix of the warning shown when the selection can't be handled
	 * @param isCopy Whether this is a copy (true) or rename (false) request
	 */
	private void handleCopyRename(String text, boolean isCopy)
	{
		if(_debug_progress) Debug.log.out("NavigatorView.handleCopyRename() -");
		// leave right now if there's nothing selected
		if(!hasSelection(TextFactory.getText("NavigatorView.select"))) {
			return;
		}
		
		// check to make sure the user selected a supported item
		TreeItem[] selectionItems = _viewer.getTree().getSelection();
		// Only testcases, datasets, load profiles and load test results can be copied or renamed.
		// Anything else shows the warning keyed by text.
		if((selectionItems[0].getData() instanceof TestcaseElement) 
				|| (selectionItems[0].getData() instanceof DatasetElement) 
				|| (selectionItems[0].getData() instanceof LoadProfileElement) 
				|| (selectionItems[0].getData() instanceof LoadTestResultsElement)
				|| (isCopy && selectionItems[0].getData() instanceof LoadTestResultsElement)) {

			// Warn if you're trying to copy/rename something that is playing
			if(selectionItems[0].getData() instanceof TestcaseElement
					|| selectionItems[0].getData() instanceof LoadProfileElement
					|| selectionItems[0].getData() instanceof LoadTestResultsElement) {
				// Compared with the selected testcase, the one the replayer may be using.
				Replayer replayer = Replayer.getInstance();
				if((replayer.isThinking() || replayer.isPaused() || replayer.isPlaying())
						&& replayer.getTestcase() == _selectedTC) {
					openWarning(TextFactory.getText("NavigatorView.rename_replaying"));
					return;
				}
			}
			
			// Warn if you're trying to copy/rename currently recording
			if(selectionItems[0].getData() instanceof TestcaseElement){
				if(Recorder.getInstance().getRecording()){
					Recorder recorder = Recorder.getInstance();
					if(recorder.getTestcase() == _selectedTC) {
						openWarning(TextFactory.getText("NavigatorView.rename_recording"));
						return;
					}
				}
			}
			TreeItem copyParent = selectionItems[0].getParentItem();
			if (isCopy) {
				Repository repo = null;
				if (selectionItems[0].getData() instanceof TestcaseElement) {
					// The selected testcase is copied at its index by ListCopyCommand, and
					// _cutCopyObject records it for handlePaste.
					for (HTTPTestCase tc : (List<HTTPTestCase>)(List)_selectedRepo.getTestcaseList()) {
						if (tc == _selectedTC) {
							_cutCopyObject = tc;
							int index = findSetIndex();
							if (index != -1) {
								Command command = 
									new ListCopyCommand(_selectedRepo.getTestcaseList(), new int[]{index});
								try { command.execute(); }
								catch (Exception e) {
									Debug.log.out("NavigatorView.handleCopyRename() - ", e);
								}
							}
						}
					}
					repo = _selectedRepo;
				}
				else if(selectionItems[0].getData() instanceof DatasetElement) {
					List list = _selectedRepo.getDatasetList();
					int i = 0;
					for(Iterator iter = list.iterator(); iter.hasNext(); i++) {
						DataSet d = (DataSet)iter.next();
						if(d == _selectedDataset) {
							_cutCopyObject = d;
							ListCopyCommand copyComm = new ListCopyCommand(_selectedRepo.getDatasetList(), new int[]{i});
							try { copyComm.execute(); }
							catch(Exception e) {
								Debug.log.out("NavigatorView.handleCopyRename() - ", e);
							}
						}
					}
					repo = _selectedRepo;
				}
				else if(selectionItems[0].getData() instanceof LoadProfileElement) {
					List list = _selectedRepo.getProfileList();
					boolean done = false;
					// Stops at the first matching profile.
					for(int i=0; i<list.size() && !done; i++) {
						LoadProfile lp = (LoadProfile)list.get(i);
						if(lp == _selectedProfile) {
							done = true;
							_cutCopyObject = lp;
							Command command = 
								new ListCopyCommand(_selectedRepo.getProfileList(), new int[]{i});
							try { command.execute(); }
							catch (Exception e) {
								Debug.log.out("NavigatorView.handleCopyRename() - ", e);
							}
							
						}
					} // for(int i=0; i<list.size(), !done; i++)
					repo = _selectedRepo;
				}
				else if(selectionItems[0].getData() instanceof LoadTestResultsElement) {
					_cutCopyObject = _selected_loadtest_result;
					Command command = new ListCopyCommand(
							_selectedRepo.getTestResultList(), 
							new int[] {_selectedRepo.getTestResultList().indexOf(_selected_loadtest_result)});
					try { command.execute(); }
					catch (Exception e) {
						Debug.log.out("NavigatorView.handleCopyRename() - ", e);
					}
					repo = _selectedRepo;
				}
				// Re-reads the selection and notifies listeners now that the list has changed.
				selectionOccurred();
				
				if (repo == null) {
					Debug.log.out("NavigatorView.handleCopyRename() - no repository set");
				}
				return;
			}
			else {
			_treeListener.handleEditEvent(copyParent, selectionItems);
			}

		}
		else{
			openWarning(TextFactory.getText("NavigatorView." + text));
		}
	}// method
	
	/**
	 * Checks to see if anything was selected in the navigator tree
	 * and warns the user if not.
	 * 
	 *@return Whether a selection exists in the navigator tree
	 */
	private boolean hasSelection(String errorString)
	{
		TreeItem[] selection = _viewer.getTree().getSelection();

		if(selection.length == 0) {
			openWarning(errorString);
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Opens a warning dialog with the specified text
	 */
	private void openWarning(String errorString)
	{
    	MessageDialog.openInformation(getSite().getShell(), TextFactory.getText("Warning"),
    			errorString);
	}
	
	/**
	 * Opens a general message dialog with specified title and text.
	 */
	private void openMessage(String title, String message)
	{
		MessageDialog.openInformation(getSite().getShell(),
				title, message);
	}
	
	/**
	 * Processes a rename request for navigator content.
	 * 
	 * @param editText The new name that the item should have
	 * @param Parent The parent tree item of the renamed item
	 * @param unNamed The tree item being renamed
	 * @return true If the name is valid and false if it is not
	 */
	private boolean processRename(String editText, TreeItem Parent, TreeItem unNamed)
	{
		if(unNamed != null && !unNamed.isDisposed()) {
			NavigatorElement element = (NavigatorElement)unNamed.getData();
			// An unchanged name is rejected before the sibling check, which would otherwise match
			// the item itself.
			if(editText.equals(element.getFullText())) {
				return false;
			}
			
			TreeItem[] Siblings = Parent.getItems();
			
			for(int i = 0; i < Siblings.length; i++) {
				if(((NavigatorElement)Siblings[i].getData()).getFullText().equals(editText)) {
				MessageDialog.openInformation(_menu.getShell(), 
					TextFactory.getText("Error"), 
					TextFactory.getText("NavigatorView.dupname"));
				return false;
				}
			}
			
			if(Parent.getData() instanceof TestcaseNode) {
				HTTPTestCase curTC = ((TestcaseElement)element).getTestcase();
				Repository repo = element.getRepository();
				// The editor title changes before the testcase gets its new name.
				EditorManager.getInstance().updateWPEditorName(repo, curTC, editText);
				curTC.setName(editText);
				element.setText(editText);
				_viewer.refresh(element, true);
				saveTreeSettings();
			}
			else if(Parent.getData() instanceof DatasetNode) {
				DataSet set = ((DatasetElement) element).getDataSet();
				Repository repo = element.getRepository();
				// References are rewritten, if the user agrees, before setName runs, while the
				// dataset still carries its old name.
				if (DataSetUsageLocator.isInUse(set, repo.getTestcaseList(), repo.getBrowserTestcaseList())) {
					MessageBox message = new MessageBox(_body.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					message.setText(TextFactory.getText("NavigatorView.should_rename_references"));
					message.setMessage(TextFactory.getText("NavigatorView.should_rename_references.warning"));
					int result = message.open();
					if (result == SWT.YES) {
						RewriteDatasetReferences command = RewriteDatasetReferences.renameDataset(repo, set, editText);
						command.execute();
						RefreshManager.getInstance().refreshNow(_menu.getShell().getDisplay());
					}
				}
				set.setName(editText);
				EditorManager.getInstance().updateBaseDatasetEditorName(repo, set, editText);
				element.setText(editText);
				_viewer.refresh(element, true);
				saveTreeSettings();
				selectionOccurred();
			}
			else if(Parent.getData() instanceof LoadTestNode) {
				LoadProfile lp = ((LoadProfileElement)element).getLoadProfile();
				lp.setName(editText);
				EditorManager.getInstance().updateLoadtestConfigEditorName();
				element.setText(editText);
				_viewer.refresh(element, true);
				saveTreeSettings();
			}
			else if(Parent.getData() instanceof LoadProfileElement) {
				LoadtestResult ltr = ((LoadTestResultsElement)element).getResult();
				ltr.setName(editText);
				EditorManager.getInstance().updateBaseTestResultEditorName();
				element.setText(editText);
				_viewer.refresh(element, true);
				saveTreeSettings();
			}
			return true;
		} // if unNamed != null
		else {
			return false;
		}
	} // method
	
	/**
	 * Finds the index of the selected testcase for the current node
	 * in the navigator.
	 * 
	 * @return The testcase index in the current set
	 */
	private int findSetIndex()
	{
		// Items are compared by identity; -1 means the selected testcase isn't in the list.
		List list = _selectedRepo.getTestcaseList();
		for(int i=0; i<list.size(); i++) {
			if(list.get(i) == _selectedTC) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Builds a new context on each call. Contexts for the same object match each other, so a
	 * context built later reaches operations recorded under an earlier one, which the dispose
	 * calls rely on. The match with the root context makes these operations visible to the view's
	 * Undo and Redo.
	 */
	private IUndoContext getRepositoryUndoContext(Repository repo) {
		ObjectUndoContext ouc = new ObjectUndoContext(repo, repo.getShortName());
		ouc.addMatch(_root_undo_context);
		return ouc;
	}
	
	/**
	 * A result's context matches its repository's context and the root context, so operations on a
	 * result appear in the view's Undo and Redo. It is disposed when the result is removed from
	 * its repository.
	 */
	private IUndoContext getTestResultUndoContext(Repository repo, LoadtestResult ltr) {
		ObjectUndoContext ouc = new ObjectUndoContext(ltr, ltr.getName());
		ouc.addMatch(getRepositoryUndoContext(repo));
		ouc.addMatch(_root_undo_context);
		return ouc;
	}

	/**
	 * Handles a delete request by determining what is selected in the
	 * tree and removing that selection from the repository or appropriate
	 * place.
	 */
	public void handleDelete()
	{
		if(_debug_progress) Debug.log.out("NavigatorView.handleDelete() -");

		// get the current selection
		Tree viewTree = _viewer.getTree();

		// leave right now if there's nothing selected
		if(!hasSelection(TextFactory.getText("NavigatorView.select"))) {
			return;
		}
		TreeItem[] selectionItems = viewTree.getSelection();
		// select() refreshes the selected-item fields from the first selected item before they are
		// checked.
		NavigatorElement element = (NavigatorElement)selectionItems[0].getData();
		element.select();
		if(_selectedTC == null && _selectedDataset == null && 
				_selectedProfile == null && _selected_loadtest_result == null) {
			openMessage(TextFactory.getText("Warning"), TextFactory.getText("NavigatorView.select"));
			return;
			
		}		

		// track a neighbouring item so the selection can move to it after the delete
		boolean removed = false; 
		// nextObject ends up as the item after the deleted one, or the one before it when the last
		// item is deleted. For [A, B, C]: deleting A or C selects B, deleting B selects C, and
		// deleting the only item selects nothing.
		Object nextObject = null;
		
		if(element instanceof TestcaseElement) {
    		Replayer replayer = Replayer.getInstance();
    		if(replayer.isThinking() || replayer.isPaused() || replayer.isPlaying()) {
    			if(Replayer.getInstance().getTestcase() == _selectedTC) {
    				openWarning(TextFactory.getText("NavigatorView.delete_replaying"));
    				return;
    			}
    		}
			// Warn if you're trying to delete currently recording
    		Recorder recorder = Recorder.getInstance();
			if(recorder.getRecording()) {
				if(recorder.getTestcase() == _selectedTC) {
					openWarning(TextFactory.getText("NavigatorView.delete_recording"));
					return;
				}
			}

			List list = _selectedRepo.getTestcaseList();			
			for(int i=0; i<list.size() && !removed; i++) {
				HTTPTestCase tc = (HTTPTestCase)list.get(i);
				if((i+1) < list.size()) {
					nextObject = list.get(i+1);
				}
				if(tc == _selectedTC) {					
					removed = true;
					_cutCopyObject = tc;
					
					int index = findSetIndex();
					if(index != -1) {
						try {
							_selectedRepo.removeTestcase(tc);
							if(nextObject != null) {
								setTreeSelection(nextObject, _selectedRepo);
							}
						} // try
						catch(Exception e) {
							Debug.log.out("NavigatorView.handleDelete()-", e);
						} // catch	
					} // if(index != -1)
				} // if(tc == _selectedTC)
				nextObject = tc;
			} // for(int i=0; i<list.size(), !removed; i++)
		} // if(element instanceof TestcaseElement)			
		else if(element instanceof DatasetElement) {
			List list = _selectedRepo.getDatasetList();
			for(int i=0; i<list.size() && !removed; i++) {
				DataSet set = (DataSet)list.get(i);
				if((i+1) < list.size()) {
					nextObject = list.get(i+1);
				}
				if(set == _selectedDataset) {
					removed = true;
					_cutCopyObject = set;
					int result = SWT.NO;
					if (DataSetUsageLocator.isInUse(_selectedDataset, _selectedRepo.getTestcaseList(), _selectedRepo.getBrowserTestcaseList())) {
						MessageBox message = new MessageBox(_body.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
						message.setText(TextFactory.getText("NavigatorView.should_delete_references"));
						message.setMessage(TextFactory.getText("NavigatorView.should_delete_references.warning"));
						result = message.open();
					}
					// The dataset is copied before it is deleted and stays as _cutCopyObject, so
					// it remains available to handlePaste.
					ListCopyCommand copyComm = new ListCopyCommand(_selectedRepo.getDatasetList(), new int[]{i});
					// References go with the dataset only when it is in use and the user answered
					// Yes; otherwise result stays SWT.NO.
					Command deleteDatasetComm = DeleteDataSetCommand.createDeleteDatasetCommand(_selectedRepo, set, result == SWT.YES);
					try { 
						copyComm.execute();
						deleteDatasetComm.execute();
						if(nextObject != null) {
							setTreeSelection(nextObject, _selectedRepo);
						}
						RefreshManager.getInstance().refreshNow(_body.getDisplay());
					}
					catch(Exception e) {
						Debug.log.out("NavigatorView.handleCopyRename() - ", e);
					}
				} // if(set == _selectedDataset)
				nextObject = set;
			} // for(int i=0; i<list.size(), !removed; i++)
		} // else if(element instanceof DatasetElement)
		else if(element instanceof LoadProfileElement) {
			List list = _selectedRepo.getProfileList();
			
			for(int i=0; i<list.size() && !removed; i++) {
				LoadProfile lp = (LoadProfile)list.get(i);
				if((i+1) < list.size()) {
					nextObject = list.get(i+1);
				}
				if(lp == _selectedProfile) {
					removed = true;
					_cutCopyObject = lp;
					// warn the user about deleting
					DeleteResultsWarningDialog warning = new DeleteResultsWarningDialog(getSite().getShell());
					// Cancelling returns before anything is removed, and the selected-item fields
					// are kept.
					if(warning.open() != DeleteResultsWarningDialog.OK) {
						return;
					}
										
					// delete all the results for this profile
					ArrayList markedForDeath = new ArrayList();
					for(Iterator iter = _selectedRepo.getTestResultList().iterator(); iter.hasNext(); ) {
						LoadtestResult result = (LoadtestResult)iter.next();
						if(result.getParentProfile() == lp) {
							markedForDeath.add(result);
						}
					}
					// delete the collected results
					for(Iterator iter = markedForDeath.iterator(); iter.hasNext(); ) {
						LoadtestResult result = (LoadtestResult)iter.next();
						_selectedRepo.removeLoadtestResult(result);
					}
					
					try {
						DeleteProfileCommand comm = 
							new DeleteProfileCommand(_selectedRepo, lp);
						// The profile delete isn't recorded for undo; its results were already
						// removed directly above.
						comm.setUndoable(false);
						comm.execute();
						if(nextObject != null) {
							setTreeSelection(nextObject, _selectedRepo);
						}
					}
					catch(Exception e) {
						Debug.log.out("NavigatorView.handleDelete()-", e);
					}
				} // if(lp == _selectedProfile)
				nextObject = lp;
			} // for(int i=0; i<list.size(), !removed; i++)
		} // else if(element instanceof LoadProfileElement)
		else if(element instanceof LoadTestResultsElement) {
			// warn the user about deleting
			DeleteResultsWarningDialog warning = new DeleteResultsWarningDialog(getSite().getShell());
			if(warning.open() != DeleteResultsWarningDialog.OK) {
				return;
			}
			// The result leaves its tree node before it is removed from the repository.
			element.getParent().removeItem(_selected_loadtest_result, _viewer);
			_selectedRepo.removeLoadtestResult(_selected_loadtest_result);
		}
		
		// Reached by every branch that didn't return early, even if the removal threw. The early
		// returns above keep the selected-item fields as they were.
		_selectedTC = null;
		_selectedDataset = null;
		_selectedProfile = null;
		_selected_loadtest_result = null;
	} // method

	/**
	 * Closes the top level node selected.
	 */
	public void handleClose()
	{
		if(_debug_progress) Debug.log.out("NavigatorView.handleClose() -");
		// leave right now if there's nothing selected
		if(!hasSelection(TextFactory.getText("Select_a_repository"))) {
			return;
		}
		TreeItem[] selectionItems = _viewer.getTree().getSelection();
		if(selectionItems.length <= 0) {
			return;
		}
		((NavigatorElement)selectionItems[0].getData()).select();
		if(_selectedRepo != null){
			String options = TextFactory.getText("NavigatorMenuManager.menu.repository.close.confirm.title");
			MessageDialog smd = new MessageDialog(
					getSite().getShell(), 
					options,
					null,	// accept the default window icon
					TextFactory.getText("NavigatorMenuManager.menu.repository.close.confirm.prompt"),
					MessageDialog.QUESTION,
					new String[] { 
							TextFactory.getText("Yes"), 
							TextFactory.getText("No"),
							TextFactory.getText("Cancel")
					},
					0);

			// anything other than Yes or No cancels the close
			int temp = smd.open();
			if(temp < 0 || temp > 1) {
				return;
			}
			
			// Only selected items that belong to the closing repository are cleared.
			if (_selectedRepo.getTestcaseList().contains(_selectedTC)) {
				_selectedTC = null;
			}
			if (_selectedRepo.getDatasetList().contains(_selectedDataset)) {
				_selectedDataset = null;
			}
			if (_selectedRepo.getProfileList().contains(_selectedProfile)) {
				_selectedProfile = null;
			}
			if (_selectedRepo.getTestResultList().contains(_selected_loadtest_result)) {
				_selected_loadtest_result = null;
			}
			// Detached before closing, so the closing repository sends no more tree events and
			// leaves no undo history.
			removeReferencesTo(_selectedRepo);
			
			// close any editors open for this repository
			EditorManager.getInstance().findAndCloseEditors(getSite().getWorkbenchWindow(), _selectedRepo);
			if (temp == 0) { // save (Yes)
				RepositoryManager.getInstance().closeWptRepository((WptRepository)_selectedRepo);
			}
			else { // don't save (No)
				RepositoryManager.getInstance().closeWithoutSave((WptRepository)_selectedRepo);
			}
			
		}
		_selectedRepo = null;
		
	}
	
	/**
	 * Detaches the view from a repository: its tree events stop and its undo history is dropped.
	 * Runs before a close and when the repository leaves the repository list.
	 */
	void removeReferencesTo(Repository repo) {
		repo.removeRepositoryListener(_repoListener);
		_undo_history.dispose(getRepositoryUndoContext(repo), false, false, true);
	}
	
	/**
	 * Opens a window for choosing a repository file name (and path).
	 */
	public void handleOpen()
	{
		if(_debug_progress) Debug.log.out("NavigatorView.handleOpen() -");

		// look for any .wpt file
		String[] filterExt = {"*.wpt"}; 
		
		// Several files may be chosen. Each opens unless a repository with exactly the same path
		// string is already in the navigator.
		FileDialog chooser = new FileDialog(_body.getShell(), SWT.OPEN | SWT.MULTI);

		chooser.setFilterExtensions(filterExt);
		chooser.open();
		
		String[] fileName = chooser.getFileNames();
		String filePath = chooser.getFilterPath();
		
		if(fileName.length > 0) {
			for(int i = 0; i < fileName.length; i++) {
				// Example: filter path "/data" and file "a.wpt" give "/data/a.wpt" where the
				// separator is "/".
				String path = filePath + System.getProperty("file.separator") 
							+ fileName[i];
				boolean contained = false;
				for(int j=0; j<_nodeData.size(); j++) {
					if(((Repository)_nodeData.get(j)).getFilePath().equals(path)) {
						MessageDialog.openInformation(_menu.getShell(),
								TextFactory.getText("Information"),
								TextFactory.getText("Repository_already_open") + " " + 
								path );
						contained = true;
					}
				}
				if(!contained) {
					openRepo(path);
				}
			}// for loop
		}// if(fileName.length > 0)
	
	}// method
	
	/**
	 * Creates a new repository when the user selects this option from the file menu.
	 */
	public void handleCreateRepo()
	{
		if(_debug_progress) Debug.log.out("NavigatorView.handleCreateRepo() -");
		
	    // filter on repository files
		String[] filterExt = {"*.wpt"};
		FileDialog chooser = new FileDialog(_body.getShell(), SWT.SAVE);
		chooser.setFilterExtensions(filterExt);

	    // open the dialog
	    String repoFile = chooser.open();
	      
	    // get the filename and path to create the new repo
	    if(repoFile != null) {
	    	File newRepoFile = new File(repoFile);
	    	// An existing file is never overwritten; the user gets a warning instead.
	    	if(newRepoFile.exists()) {
	    		openWarning(TextFactory.getText("NavigatorView.repoexists"));
	    	}
	    	else {
	    		try {	    			
	    			RepositoryManager.getInstance().openNewRepository(newRepoFile);
	    		}
	    		catch(Exception e) {
    				Debug.log.out("NavigatorView.handleCreateRepo(): Error creating repository ", e);
	    			openWarning(TextFactory.getText("NavigatorView.errorcreatingrepo"));
	    		}
	    	} // else(newRepoFile.exists()
	    } // if(repoFile != null) 
	    
	} // handleCreateRepo()
	


	/**
	 * Saves changes made to a repository.
	 *
	 */
	public void handleSave()
	{
		if(_debug_progress) Debug.log.out("NavigatorView.handleSave() -");
	
		if (_selectedRepo == null) {
			return;
		}
		
		WptRepository wptRepo = (WptRepository)_selectedRepo;
		
		RepositoryManager repoManager = RepositoryManager.getInstance();
		// A repository that isn't write-enabled goes through Save As instead.
		if(!wptRepo.isWriteEnabled()) {
			CoreRepoSaveManager.openRepositorySaveAs(getSite(), wptRepo);
		}
		else {
			repoManager.saveWptRepository(wptRepo);		
		}
		
	} // handleSave() method


	/**
	 * Opens a repository file using the path passed in from the menu selection.
	 * 
	 * @param repoName Repository name and file path of the recently used repo menu
	 * request.
	 */	
	public void openRepo(String repoName)
	{
		if(_debug_progress) Debug.log.out("NavigatorView.openRepo() - " + repoName);

		File openRepo = new File(repoName);
		// A missing file only shows a warning. Otherwise the outcome comes back through this
		// view's OpenRepositoryListener methods.
		if(!openRepo.exists()) {
			openWarning(TextFactory.getText("Invalid_file"));
		}
		else {		
			RepositoryManager.getInstance().openWptRepository(repoName, this);
		}
	} // method
	
	/**
	 * Imports a dataset into the current repository.
	 */
	public void handleImportDataset()
	{
		if(!validateSelection()) {
			return;
		}
		ImportDatasetActionDelegate action = new ImportDatasetActionDelegate();
		action.init(getSite().getWorkbenchWindow());
		action.run(null);
	} // method
	
	/**
	 * Allows the user to add new server agent data to the selected load test result.
	 */
	public void handleImportServerAgentLog()
	{
		if(!validateSelection()) {
			return;
		}
		
		if(_selected_loadtest_result != null) {
			NavigatorElement element = (NavigatorElement)_viewer.getTree().getSelection()[0].getData();
			// select() refreshes the selected-item fields from the tree before they are read
			// again.
			element.select();
			if(_selected_loadtest_result != null && _selectedRepo != null) {
				// The merge is recorded under the result's undo context, so it shows up in the
				// view's Undo.
				ManualMergeWizard.launchWizard(getSite(), _selected_loadtest_result, _undo_history, getTestResultUndoContext(_selectedRepo, _selected_loadtest_result));
			}
		}
		
	} // method	

	/**
	 * Allows the user to export metrics to a file of their choosing.
	 * 
	 */
	public void handleExportMetrics()
	{
		if(!validateSelection()) {
			return;
		}
		NavigatorElement element = (NavigatorElement)_viewer.getTree().getSelection()[0].getData();
		element.select();
		if(_selected_loadtest_result != null) {
			StatisticsExportDialog dialog = new StatisticsExportDialog(getSite().getShell(), _selected_loadtest_result);
			dialog.open();
		}
	} // method


	/**
	 * Allows the user to export a report for the selected load profile result.
	 * 
	 */
	public void handleExportReport()
	{
		if(!validateSelection()) {
			return;
		}
		NavigatorElement element = (NavigatorElement)_viewer.getTree().getSelection()[0].getData();
		element.select();
		if(_selected_loadtest_result != null) {
			LoadtestReport2 report = new LoadtestReport2(_selected_loadtest_result);
			ReportExportDialog dialog = new ReportExportDialog(getSite().getShell(), report);
			dialog.open();
		}
	} // method

	/**
	 * Exports the selected dataset to a file specified by the user.
	 * 
	 */
	public void handleExportDataset()
	{
		if(!validateSelection()) {
			return;
		}
		NavigatorElement element = (NavigatorElement)_viewer.getTree().getSelection()[0].getData();
		element.select();
		if(_selectedDataset != null) {
			FileDialog selection = new FileDialog(getSite().getShell(), SWT.SAVE);
			selection.setText(TextFactory.getText("NavigatorView.export.title"));
			selection.setFilterExtensions(new String[] { "*.csv", "*.*"});
			String filePath = selection.open();
			
			// Cancel gives null, and an empty path is ignored as well.
			if(filePath != null && !filePath.equals("")) {
				File file = new File(filePath);
				CsvStatsExporter export 
					= new CsvStatsExporter(new DatasetExportProvider(_selectedDataset));
				try {
					export.export(file);
				} catch (IOException e) {
					Debug.log.out("NavigatorView.handleExport() - ", e);
					MessageDialog.openError(getSite().getShell(), TextFactory.getText("Error"), e.toString());
					return;
				}
				Debug.log.out("NavigatorView.handleExport() - export to: " + file.getPath());
			}
		}		
	} // method


	/**
	 * Sorts the contents of the selected tree.
	 */
	public void handleSort()
	{
		StructuredSelection selection = (StructuredSelection)_viewer.getSelection();
		Iterator iter = selection.iterator();
		while(iter.hasNext()) {
			Object o = iter.next();
			// sort children
			if(o instanceof NavigatorElement) {
				NavigatorElement ne = (NavigatorElement)o;
				ne.sortChildren(_viewer);
			}
		} // while(iter.hasNext())
	}

	/**
	 * Pastes the cut or copied testcase, dataset or load profile into the
	 * selected repository under a name that doesn't clash.
	 */	
	public void handlePaste()
	{
		if(_debug_progress) Debug.log.out("NavigatorView.handlePaste() -");

		// don't continue if there's nothing to paste
		if(_cutCopyObject == null) {
			return;
		}
		if(!validateSelection()) {
			return;
		}
		
		// _cutCopyObject only picks the paste command and supplies the source name. The commands
		// get just the target repository and the new name.
		if (_cutCopyObject instanceof HTTPTestCase) {
			HTTPTestCase tc = (HTTPTestCase)_cutCopyObject;

			// Get a list of names
			List listOfNames = new ArrayList();
			for (HTTPTestCase tc2 : (List<HTTPTestCase>)(List)_selectedRepo.getTestcaseList()) {
				listOfNames.add(tc2.getName());
			}
			String newName;
			// A testcase keeps its name when the target has none like it. Datasets and profiles
			// always go through getCopiedItemName.
			if (listOfNames.contains(tc.getName())) {
				newName = NameManager.getInstance().getCopiedItemName(tc.getName(), listOfNames);
			}
			else {
				newName = tc.getName();
			}

			PasteTestCaseCommand command = new PasteTestCaseCommand(_selectedRepo, newName);
			try { command.execute(); }
			catch (Exception e) {
				Debug.log.out("NavigatorView.handlePaste() - ", e);
			}
		}
		else if (_cutCopyObject instanceof DataSet) {
			DataSet d = (DataSet)_cutCopyObject;
			List list = _selectedRepo.getDatasetList();
			List listOfNames = new ArrayList();
			for(int i=0; i<list.size(); i++) {
				DataSet set = (DataSet)list.get(i);
				listOfNames.add(set.getName());
			}
			String newName = 
				NameManager.getInstance().getCopiedItemName(d.getName(), listOfNames);
			PasteDataSetCommand comm = new PasteDataSetCommand(_selectedRepo, newName);
			try { comm.execute(); } 
			catch(Exception e) {
				Debug.log.out("NavigatorView.handlePaste() - ", e);
			}
		}
		else if (_cutCopyObject instanceof LoadProfile) {
			LoadProfile lp = (LoadProfile)_cutCopyObject;			

			List listOfNames = new ArrayList();
			for (LoadProfile lp2 : (List<LoadProfile>)(List)_selectedRepo.getProfileList()) {
				listOfNames.add(lp2.getName());
			}
			String newName = NameManager.getInstance().getCopiedItemName(lp.getName(), listOfNames);	
			PasteLoadProfileCommand command = new PasteLoadProfileCommand(_selectedRepo, newName);
			try { command.execute(); }
			catch (Exception e) {
				Debug.log.out("NavigatorView.handlePaste() - ", e);
			}
		}
	} // method

	/**
	 * Creates a new dataset for the selected repository.
	 */
	public void handleNewDataset()
	{
		// bring the user to the dataset editor dialog
		DatasetEditDialog ded = new DatasetEditDialog(getSite().getShell(), _selectedRepo);
		ded.open();
	}
	
	/**
	 * Checks the user-selected item in the tree.
	 * 
	 * @return Whether the selection is valid or not
	 */
	private boolean validateSelection()
	{
		// don't do anything if there isn't anything selected
		if(!hasSelection(TextFactory.getText("NavigatorView.select"))) {
			return false;
		}
		TreeItem[] selectionArray = _viewer.getTree().getSelection();
		// select() refreshes the selected-item fields, including _selectedRepo, before the check
		// below.
		NavigatorElement element = (NavigatorElement)selectionArray[0].getData();
		element.select();
		if(_selectedRepo == null) {
			openMessage(TextFactory.getText("Warning"), TextFactory.getText("Select_a_repository"));
			return false;
		}
		return true;
	}
	
	/**
	 * Starts up the recording process.
	 */
	public void handleNewTestcase()
	{
		// start recording
		StartRecordingAction action = new StartRecordingAction();
		action.init(getSite().getWorkbenchWindow());
		action.run(null);
		
	} 

	/**
	 * Creates a completely "empty" testcase object.
	 * Open up a WPEditor with the testcase in it.
	 */
	public void handleEmptyTestcase()
	{
		
		String testcaseName = getDefaultTestcaseName();
		HTTPTestCase tc = new HTTPTestCase(testcaseName);
		_selectedRepo.addTestcase(tc);
			// Now open the editor
		try {
			EditorManager.getInstance().openNewWPEditor(getSite().getWorkbenchWindow(), tc, _selectedRepo);
		}
		catch(PartInitException e) {
			Debug.log.out("NavigatorView.handleEmptyTestcase() - unable to open WPEditor");
		}

	} // method
	
	private String getDefaultTestcaseName()
	{
		List listOfNames = new ArrayList();
		for (HTTPTestCase tc2 : (List<HTTPTestCase>)(List)_selectedRepo.getTestcaseList()) {
			listOfNames.add(tc2.getName());
		}
		// The base name is the localized "Testcase", made unique among this repository's
		// testcases.
		return NameManager.getInstance().getNewItemName(TextFactory.getText("Testcase"), listOfNames);
	}
	
	/**
	 * Creates a list of load profile names from the selected repository.
	 * 
	 * 
	 * @return list A list of load profile names
	 */
	private List getLoadProfileNames()
	{
		List list = new ArrayList();
		for(LoadProfile lp : (List<LoadProfile>)(List)_selectedRepo.getProfileList()) {
			list.add(lp.getName());
		}
		return list;
	}
	
	/**
	 * Allows the user to create a load test configuration when one is
	 * needed.
	 * 
	 */
	public void handleNewProfile() 
	{
		List nameList = getLoadProfileNames();
		String newName = NameManager.getInstance().getNewItemName(LoadProfile.getDefaultName(), nameList);
		LoadProfile lp = new LoadProfile(newName);
		// A new profile starts with the selected testcase as its first entry when one is selected.
		if(_selectedTC != null) {
			lp.add(new LoadProfileEntry(_selectedTC));
		}
		AddProfileCommand command = new AddProfileCommand(_selectedRepo, lp);
		try { command.execute(); }
		catch(Exception e) {
			Debug.log.out("NavigatorView.handlePaste() - ", e);
		}
		
        // open an editor for it
        try {
			// The profile is added before the editor opens; the editor is found by repository path
			// and profile name.
			getSite().getWorkbenchWindow().getActivePage().openEditor(
			        new LoadtestConfigEditorInput(_selectedRepo.getFilePath(), lp.getName()), 
			        "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor");

        } 
        catch (PartInitException e) {
			Debug.log.out("NavigatorView.okPressed() - part init exception caught when creating new editor", e);
        }		
	}
	
	/**
	 * Reloads the dataset item from file when the user selects this
	 * item from the menu.
	 */
	public void handleReloadDataset()
	{
		ReloadDatasetAction action = new ReloadDatasetAction(_selectedRepo, _selectedDataset, true);		
		action.init(this.getSite().getWorkbenchWindow());
		action.run(null);
	} // method
	
	/**
	 * Sets up and runs the OpenBaselineReportAction
	 * for either the testcase or load profile.
	 */
	public void handleViewBaselineReport()
	{
		// it must be initialized since it won't be run from an Action menu item
		OpenBaselineReportAction action = new OpenBaselineReportAction();
		action.init(getSite().getWorkbenchWindow());
		
		// report on the load profile when no testcase is selected
		if(_selectedTC == null) {
			action.run(_selectedRepo, _selectedProfile);
		}
		else {
			action.run(_selectedRepo, _selectedTC);
		}
	} // method
	
	/**
	 * Open up the report for a testcase.
	 */
	public void handleViewTestcaseReport()
	{
		// it must be initialized since it won't be run from an Action menu item
		OpenTestcaseReportAction action = new OpenTestcaseReportAction();
		action.init(getSite().getWorkbenchWindow());
		
		if(_selectedTC != null) {
			action.run(_selectedTC, _selectedRepo, null);
		}

	}

	public void handleRunLoadtest() {
        // A profile without a VU profile opens its configuration editor instead of starting a
        // test.
        if((VUProfileStep)_selectedProfile.getVUProfile() == null) {
        	try {
				EditorManager.getInstance().openLoadtestConfigEditor(
						true, _selectedRepo, _selectedProfile);
			} catch (PartInitException e) {
				Debug.log.out("NavigatorView.handleRunLoadtest() -", e);
			}
        }
        else {
			StartLoadTestAction action = new StartLoadTestAction();
			action.init(getSite().getWorkbenchWindow());
			action.run(_selectedProfile, _selectedRepo);
        }
	}

	/**
	 * Empty method to satisfy SelectionListener interfaces.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {

	} // method
	
	/**
	 * Moves the given repository to the front of the recently used list in
	 * the settings and rebuilds the Recently Used menu.
	 * 
	 * @param fullPath Full path of the repository that was used
	 */
	private void updateRecentlyUsed(String fullPath) {
		if(_debug_progress) Debug.log.out("NavigatorView.updateRecentlyUsed() - " + fullPath);
		IDialogSettings settings = navManager.getSettings();
		String settingsItems = settings.get(RECENTLY_USED_NAME);
		// The new path goes first, followed by the saved entries without it.
		ArrayList itemsToKeep = new ArrayList();
		itemsToKeep.add(fullPath);
		StructuredSelection sel = null;
		
		if(settingsItems != null) {
			// get the items out of the preferences
			sel = 
				new StructuredSelection(settingsItems.split(","));
			Object[] itemsToBeChecked = sel.toArray();
			for(int i=0; i<itemsToBeChecked.length; i++) {
				String checkedItem = (String)itemsToBeChecked[i];
				if(!checkedItem.equals(fullPath)) {
					itemsToKeep.add(itemsToBeChecked[i]);
				}
			}
		}
		
		// Example: saved "b,a," with fullPath "a" gives "a,b,". At most nine paths are written,
		// each followed by a comma.
		StringBuffer buff = new StringBuffer();
		// keep at most MAX_RECENTLY_USED_REPOS - 1 elements, or as many as are available
		for(int i=0; i<MAX_RECENTLY_USED_REPOS - 1; i++) {
			if(i < itemsToKeep.size()) {
				buff.append(itemsToKeep.get(i));
				buff.append(',');
			}
		}
		
		settings.put(RECENTLY_USED_NAME, buff.toString());
		buildRecentlyUsedMenu();

	}// updateRecentlyUsed
	
	/**
	 * Handles the event when elements are added to an observed list.  Added
	 * repositories are put into the tree.
	 * 
	 * @param list The list that was modified
	 * @param start_index Index of the first added element
	 * @param num_added Number of elements added
	 */
	public void elementsAdded(List list, int start_index, int num_added)
	{
		// Additions are queued and handled together by processElementsAdded.
		synchronized(elemsAdded) {
			elemsAdded.add(new ElementAdded(list, start_index, num_added));
		}
		processElementsAdded();
	}
	
	/**
	 * Processes queued list additions on the UI thread. If the workbench window, its shell or its
	 * display isn't ready, a DelayOperation takes over and the queue keeps the additions. Only
	 * additions to repoList are acted on: each repository goes into the tree and to the front of
	 * the recently used list. A repository that fails is reported and closed without saving.
	 */
	private void processElementsAdded()
	{
		if(_debug_progress) Debug.log.out("NavigatorView.processElementsAdded() -");
		IWorkbenchPage page = getSite().getPage();
		IWorkbenchWindow win = null;

		if(page != null) {
			win = page.getWorkbenchWindow();
		}
		
		if(win == null) {
			delay();
			return;
		}
		
		if(win.getShell() == null) {
			delay();
			return;
		}
		
		if(win.getShell().getDisplay() == null) {
			delay();
			return;
		}
		
		// process the queued additions on the UI thread
		getSite().getPage().getWorkbenchWindow().getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
				synchronized(elemsAdded) {
					for(int index=0; index<elemsAdded.size(); index++) {
						ElementAdded elemAdd = (ElementAdded)elemsAdded.get(index);
						List list = elemAdd.getList();
						int start_index = elemAdd.getStartIndex();
						int num_added = elemAdd.getNumAdded();
						// A repository closed again before this ran has left the list.
						for(int index2=0; index2<num_added && start_index + index2 < list.size(); index2++) {
							Object obj = list.get(start_index + index2);
							// check which list was modified
							if(list == repoList) {
								try {
									// was a new repository added?
									if(_debug_progress) Debug.log.out("NavigatorView.elementsAdded() - repository added");
			
									Repository repo = (Repository)obj;
									addTreeData(repo);
									updateRecentlyUsed(repo.getFilePath());
								} catch(Exception e) {
									DetailedError errorObject = 
										DetailedErrorFactory.createDetailedRepositoryError(
												((Repository)obj).getFilePath(), e);
									DetailedErrorDialog dialog = new DetailedErrorDialog(getSite().getShell(), errorObject);
									dialog.open();
									Debug.log.out("NavigatorView.repositoryOpened() - ", e);
									RepositoryManager.getInstance().closeWithoutSave((WptRepository)obj);
								} // catch
							} // if(list == repoList)
						} // for(index2)
					} // for(index)
					// The queue is emptied only after every queued entry has been processed.
					elemsAdded.clear();
				} // synchronized
			}
		});
		// Lets a later delay() start a new retry thread.
		_delayOp = null;
	}
	
	/**
	 * Background thread that waits one second, then calls processElementsAdded if the workbench
	 * window, shell and display exist. Otherwise it returns without retrying.
	 */
	private class DelayOperation extends Thread
	{
		private NavigatorView _nav;
		public DelayOperation(NavigatorView elt)
		{
			_nav = elt;
		}
		public void run()
		{
			try {
				sleep(1000);
			}
			catch(InterruptedException e) {

			}
			IWorkbenchPage page = _nav.getSite().getPage();
			
			IWorkbenchWindow win = null;
			if(page != null) {
				win = page.getWorkbenchWindow();
			}
			
			if(win == null) {
				return;
			}
			
			if(win.getShell() == null) {
				return;
			}
			
			if(win.getShell().getDisplay() == null) {
				return;
			}
			
			processElementsAdded();
		}
	}
	
	/**
	 * At most one retry thread runs at a time; calls while one is pending do nothing.
	 */
	public void delay()
	{
		if(_delayOp == null) {
			_delayOp = new DelayOperation(this);
			_delayOp.start();
		}
	}
	
	/**
	 * One queued elementsAdded call. The added elements are at [start_index, start_index +
	 * num_added), e.g. start 2 with 3 added covers indices 2, 3 and 4.
	 */
	private class ElementAdded
	{
		private List list;
		private int start_index;
		private int num_added;
		
		ElementAdded(List list, int start_index, int num_added)
		{
			this.list = list;
			this.start_index = start_index;
			this.num_added = num_added;
		}
		public List getList() 
		{
			return list;
		}
		public int getStartIndex()
		{
			return start_index;
		}
		public int getNumAdded()
		{
			return num_added;
		}
	}

	/**
	 * Removes a repository from the tree when it is removed from the
	 * repository list.
	 * 
	 * @param removeList The list the element was removed from
	 * @param element The removed element
	 * @param index The index of the removed element
	 */
	public void elementRemoved(List removeList, final Object element, int index)
	{
		if(_debug_progress) Debug.log.out("NavigatorView.elementRemoved() -");
		// run on the UI thread to avoid the SWTException: Invalid thread access
		getSite().getPage().getWorkbenchWindow().getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
				// Only removals from repoList change the tree; any removal still saves the tree
				// settings.
				if(removeList == repoList) {
					Repository repo = (Repository)element;
					removeReferencesTo(repo);
					if(_openRepo == element) {
						_openRepo = null;
					}
					TreeItem[] items = _viewer.getTree().getItems();
					for(int i = 0; i < items.length; i++) {
						if(((NavigatorElement)items[i].getData()).getFullText().equals(repo.getFilePath())) {
							_selectedRepo = null; // work around to null out _selectedRepo without making the call
												  // to the selection listener
							items[i].dispose();
							// Ends the loop after the first matching item.
							i = items.length;
							// repoList is swapped for the list RepositoryManager now returns, and
							// this view moves over as its observer, under the view's lock.
							synchronized(_instance) {
								repoList.removeObserver(_instance);
								repoList = RepositoryManager.getInstance().getRepositoryList();
								repoList.addObserver(_instance);
							}
							_nodeData.remove(element);
							updateRecentlyUsed(repo.getFilePath());
							_contentProvider.removeItem(element, null);
						}
					}
				}
				saveTreeSettings();
			}
		});
	}
			
	/**
	 * Called when a list is cleared. Clearing repoList empties the tree, the node data and the
	 * selection, and drops the other observed lists. Clearing any other list closes the editors of
	 * every repository still in repoList.
	 */
	public void elementsRemoved(List removeList) 
	{	
		if(_debug_progress) Debug.log.out("NavigatorView.elementsRemoved() -");
		_elementsRemovedList = removeList;
		getSite().getPage().getWorkbenchWindow().getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
		    	// need to construct fresh observable
		    	if(_elementsRemovedList == repoList) {
		    		_contentProvider.setInput(new ArrayList());
		    		_nodeData.clear();
		    		for(int i=0; i<_observed.size(); i++) {
		    			if(_observed.get(i) != repoList) {
		    				((ObservableList)_observed.get(i)).removeObserver(_instance);
		    				_observed.remove(i);
		    			}
		    		}  
		    		synchronized(_instance) {
		    			repoList.removeObserver(_instance);
		    			repoList = RepositoryManager.getInstance().getRepositoryList();
		    			repoList.addObserver(_instance);
		    		}	
		    		clearSelectedItems();
				}
				else {
					Iterator repos = repoList.iterator();
					while (repos.hasNext()) {
						Repository r = (Repository)repos.next();
						EditorManager.getInstance().findAndCloseEditors(getSite().getWorkbenchWindow(), r);
					}
				}
				_elementsRemovedList = null;
				saveTreeSettings();
			}
		});		
	} // method
	
	public void elementsRemoved(List list, Collection elements) 
	{
		Debug.log.out("NavigatorView.elementsRemoved(): TBD");    	
	} // method
	
	public void elementsRetained(List list, Collection elements) 
	{
		Debug.log.out("NavigatorView.elementsRetained(): TBD");    		
	} // method
		
	public void elementReplaced(List list, int index) 
	{
		Debug.log.out("NavigatorView.elementReplaced(): TBD");    
	}
	
	public void dispose() 
	{
		if(_debug_progress) Debug.log.out("NavigatorView.dispose() -");		
		
    	for(int i=0; i<_observed.size(); i++) {
    		((ObservableList)_observed.get(i)).removeObserver(this);
    	}
    	
    	// some lists may remain as observables after they've
    	// been used to populate data
    	if(repoList != null) {
	       	if (_repoListener != null) {
	       		// The listener is removed from every repository the manager still holds, not only
	       		// those shown in the tree.
	       		for (Iterator iter = RepositoryManager.getInstance().getRepositoryList().iterator(); iter.hasNext(); ) {
		       		Repository repo = (Repository)iter.next();
	    			repo.removeRepositoryListener(_repoListener);
	       		}
	       		_repoListener = null;
	       	}

    		repoList.removeObserver(this);
    	}
    		
    	_menu.dispose();
    	_cutCopyObject = null;

    	_menuManager.dispose();

    	repoList = null;
    	restoreArray = null;
    	changeListeners = null;

    	clearSelectedItems();
    	_instance = null;
    	_contentProvider = null;
    	RefreshManager.getInstance().removeRefreshable(_refreshable);
    	_viewer = null;
    	_nodeData.clear();

		_undo_action.dispose();
		_redo_action.dispose();
    	// Flushes undo, redo and the root context itself, after the handlers bound to it are
    	// disposed.
    	_undo_history.dispose(_root_undo_context, true, true, true);
		super.dispose();
	} // method
	
	/**
	 * Builds the restore string saved under REPO_SELECTED. Each top-level item writes its full
	 * text, a comma, its expansion flags and another comma. A repository node writes its own flag
	 * and then one flag per child, joined by "::". Example: repository /a/b.wpt, expanded, with
	 * three children of which only the first is expanded, gives
	 * "/a/b.wpt,true::true::false::false,". createPartControl and restoreExpandedState read it
	 * back in (path, flags) pairs.
	 */
	private String buildTreeRestoreInfo() {
		StringBuilder restoreData = new StringBuilder();
		
		if (repoList != null) {
			TreeItem[] childItems = _viewer.getTree().getItems();
			for (int i = 0; i < childItems.length; i++ ) {
				NavigatorElement obj = (NavigatorElement) childItems[i].getData();

				restoreData.append(obj.getFullText());
				restoreData.append(',');
				if (obj instanceof RepositoryNode) {
					RepositoryNode repoNode = (RepositoryNode) obj;
					List children = new LinkedList();
					children.add(repoNode);
					children.addAll(repoNode.getChildren());
					for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
						NavContainerElement ne = (NavContainerElement) iterator.next();
						restoreData.append(ne.getExpanded());
						restoreData.append(PERSISTANT_NAV_ELEMENT_NAME_SEPARATOR);
					}
					// Drops the separator after the last flag. The list always holds at least the
					// node itself, so there is always one to drop.
					restoreData.setLength(restoreData.length() - PERSISTANT_NAV_ELEMENT_NAME_SEPARATOR.length());
				}
				else {
					restoreData.append(childItems[i].getExpanded());
				}
				
				restoreData.append(',');
			}
		}
		
		return restoreData.toString();
	}
	
	/**
	 * Reapplies the saved expansion flags for one repository just added to the tree. It starts
	 * from the currently expanded elements so other repositories keep their state. With fewer than
	 * two entries in restoreArray there is no (path, flags) pair and nothing changes.
	 */
	private void restoreExpandedState(Repository repo) {
		ArrayList expandedElements = new ArrayList();
		Collections.addAll(expandedElements, _viewer.getExpandedElements());

		if (restoreArray.length < 2) {
			/*
			 * No restore data or restore data corrupted.
			 */
			return;
		}
		int index = -1;
		
		for(int i=0; i<restoreArray.length; i+=2) {
			String text = (String)restoreArray[i];
			if (repo.getFilePath().equals(text)) {
				if (i + 1 < restoreArray.length) {
					String expanded[] = ((String)restoreArray[i+1]).split(PERSISTANT_NAV_ELEMENT_NAME_SEPARATOR);

					if (expanded.length > 1) {
						TreeItem[] childItems = _viewer.getTree().getItems();
						for (int j = 0; j < childItems.length; j++) {
							RepositoryNode node = (RepositoryNode) childItems[j].getData();

							if (node.getFullText().equals(text)) {
								List children = new LinkedList();
								children.add(node);
								children.addAll(node.getChildren());
								if (children.size() == expanded.length) {
									for (ListIterator iterator = children.listIterator(); iterator.hasNext(); ) {
										NavContainerElement ne = (NavContainerElement) iterator.next();
										boolean setExpanded = Boolean.parseBoolean(expanded[iterator.previousIndex()]);
										ne.setExpanded(setExpanded);
										if (ne.getExpanded()) {
											expandedElements.add(ne);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		_viewer.setExpandedElements(expandedElements.toArray());

		if(index >= 0) {
			synchronized(restoreArray) {
				// now clear out the elements that have been put into the navigator tree already
				// so we don't have duplicate entries
				Object[] tempArray = new Object[restoreArray.length];
				System.arraycopy(restoreArray, 0, tempArray, 0, restoreArray.length);
				restoreArray = new Object[tempArray.length-2];
				System.arraycopy(tempArray, 0, restoreArray, 0, index);
				System.arraycopy(tempArray, index+2, restoreArray, index+2-2, tempArray.length - index + 2);
			}
		}
	}

	/**
	 * Saves the window settings
	 */
	public void saveState(IMemento memento)
	{
		super.saveState(memento);
			
		// Stored both in the memento and in the dialog settings; createPartControl prefers the
		// memento.
		String str = buildTreeRestoreInfo();

		memento.putString(REPO_SELECTED, str);
		navManager.getSettings().put(REPO_SELECTED, str);
	} // method
	
	/**
	 * Save the settings for the selected tree for restoration
	 * on future window uses.
	 */
	private void saveTreeSettings()
	{
		// Only the dialog settings are updated here; saveState writes the memento.
		String str = buildTreeRestoreInfo();
		
		navManager.getSettings().put(REPO_SELECTED, str);
	}
	
	/**
	 * Determine whether the repoList is empty or not
	 * 
	 * @return Whether the repository list is empty
	 */
	public boolean isEmpty() 
	{
		return repoList.isEmpty();
   	}
	
	/**
	 * Input validator for a new name, where null means accepted. An empty name is accepted here. A
	 * name already used by a sibling of the selected item gets the duplicate-name message. Every
	 * sibling is cast to TestcaseElement.
	 */
	public String isValid(String newTestcaseName)
	{
		String tempValidityMessage = null;
		
		if(newTestcaseName.length() == 0) {
			return tempValidityMessage;
		}		
		else {			
			TreeItem[] Siblings = _viewer.getTree().getSelection()[0].getParentItem().getItems();

			for(int i = 0; i < Siblings.length; i++) {
				TestcaseElement key = (TestcaseElement)Siblings[i].getData();
				if(key.getFullText().equals(newTestcaseName)) {
					tempValidityMessage = TextFactory.getText("NavigatorView.dupname"); //This name already exists for this instance.  Please enter a different one
					break;
				}// if
			} // for
		}		
		return tempValidityMessage;
	}// isValid function

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#addSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		changeListeners.add(listener);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
	 */
	public ISelection getSelection() {
		// find the node that was clicked
		try {
			// Returns null, not an empty selection, when nothing is selected, the element has no
			// selection object, or reading it throws a RuntimeException.
			TreeItem[] arr = _viewer.getTree().getSelection();
			if(arr.length <= 0) {
				return null;
			}
			NavigatorElement element = (NavigatorElement) arr[0].getData();
			Object obj = element.getSelection();
			
			if(obj == null) {
				return null;
			}
							
			return new StructuredSelection(obj);
		}
		catch(RuntimeException e) {
			Debug.log.out("NavigatorView.getSelection() - caught exception", e);
			return null;
		}
	}
	
	// get the navigator selection
	public Object getTreeSelection() {
		TreeItem[] arr = _viewer.getTree().getSelection();
		if(arr.length <= 0) {
			return null;
		}
		NavigatorElement element = (NavigatorElement) arr[0].getData();
		return element.getSelection();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#removeSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		changeListeners.remove(listener);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#setSelection(org.eclipse.jface.viewers.ISelection)
	 */
	public void setSelection(ISelection selection) {
		
		
		// Only a TestcaseSelection is passed on to listeners; the tree itself isn't changed.
		if(selection instanceof TestcaseSelection) {
			Object[] listener = changeListeners.getListeners();
			for(int i=0; i<listener.length; i++) {
				SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
				((ISelectionChangedListener)listener[i]).selectionChanged(event);
			}
		}		
	}
	
	/**
	 * Lets the selected tree element set up the selected items, clearing
	 * them if the element can't be selected.
	 */
	private void setupSelectionItems()
	{
		// element.select() fills the selected-item fields, and they are all cleared when it
		// returns false. An empty selection leaves them as they were.
		TreeItem[] selection = _viewer.getTree().getSelection();

		if(selection.length == 0) {
			if (_debug_progress) Debug.log.out("NavigatorView.setupSelectionItems: selection empty");
			return;
		} else {
			if (selection[0].getData() == null) {		
				if (_debug_progress) Debug.log.out("NavigatorView.setupSelectionItems: selection null");
			} else {
				if (_debug_progress) Debug.log.out("NavigatorView.setupSelectionItems: selection: " + selection[0].getData());
			}
		}

		if (selection[0].getData() != null) {
			NavigatorElement element = (NavigatorElement)selection[0].getData();
			if(!element.select())
				clearSelectedItems();
		}
	}

	private void clearSelectedItems()
	{
		_selectedRepo = null;
		_selectedTC = null;
		_selectedDataset = null;
		_selectedProfile = null;
		_selected_loadtest_result = null;
	}

	/**
	 * A tree click notifies listeners only when this view is the active part; otherwise the
	 * workbench shell is activated instead.
	 */
	private void handleTreeSelection()
	{
		if (getSite().getPage().getActivePart() == this)
			selectionOccurred();
		else
			getSite().getShell().forceActive();
	}//method
	
	// get the test repository
	public WptRepository getSelectedRepo() {
		return (WptRepository)_selectedRepo;
	}
	
	// get the test case
	public HTTPTestCase getSelectedTC()
	{
		return _selectedTC;
	}
	
	// get the data set
	public DataSet getSelectedDataSet() {
		return _selectedDataset;
	}
	
	// get the load profile
	public LoadProfile getSelectedProfile() {
		return _selectedProfile;
	}
	
	// get the load test results
	public LoadtestResult getSelectedTestResults() {
		return _selected_loadtest_result;
	}
	
	// retrieve the object that was cut or copied
	public Object getCutCopyObject()
	{
		return _cutCopyObject;
	}
	
	public TreeViewer getViewer()
	{
		return _viewer;
	}

	public void setTreeSelection(Object selectionObject, Repository repo)
	{
		if(_debug_progress) Debug.log.out("NavigatorView.setTreeSelection(object) - " + selectionObject.toString());
			
		_contentProvider.setSelection(selectionObject, repo);
	}
	
	/**
	 * Reports an error on the repository list; error code 0 means the
	 * repository couldn't be loaded for lack of memory.
	 */
	public void error(List list, String errorText, int errorCode)
	{
		// Errors on lists other than repoList are ignored. The dialog opens synchronously on the
		// UI thread.
		if(list != repoList) {
			return;
		}
		final String title = TextFactory.getText("Error");
		final String message;
		final String help_link;
		if(errorCode == 0) {
			message = TextFactory.getText("NavigatorView.memory");
			help_link = "/com.dalvinia.analyzer.help/html/Memory.htm";
		}
		else {
			message = TextFactory.getText("NavigatorView.corrupted");
			help_link = null;
		}
		getSite().getPage().getWorkbenchWindow().getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
				new ErrorDialog(getSite().getPage().getWorkbenchWindow().getShell(), title, null,
						message, MessageDialog.ERROR, new String[] { IDialogConstants.OK_LABEL }, 0, help_link).open();
			}
		});
	}
	
	/**
	 * Adds a help hyperlink below the message when help_link isn't null; without one there is no
	 * custom area.
	 */
	private class ErrorDialog extends MessageDialog 
	{
		private String _help_link;
		
		public ErrorDialog(Shell parentShell, String dialogTitle, Image image, 
				String message, int dialogImageType, String[] dialogButtonLabels, 
				int defaultIndex, String help_link) 
		{
			super(parentShell, dialogTitle, image, message, 
					dialogImageType, dialogButtonLabels, defaultIndex);
			_help_link = help_link;
		}
		
		protected Control createCustomArea(Composite parent) 
		{
			if(_help_link != null) {
				final FormToolkit tk = new FormToolkit(parent.getDisplay());
				Form form = tk.createForm(parent);
				form.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						tk.dispose();
					}
				});
				form.setBackground(parent.getBackground());
		        GridLayout layout = new GridLayout();
		        form.getBody().setLayout(layout);

		        
		        // Click here to visit help link
				String link = TextFactory.getText("NavigatorView.memory.help");
				Hyperlink hyperlink = tk.createHyperlink(form.getBody(), link, SWT.NULL);
				hyperlink.setBackground(parent.getBackground());
				
				hyperlink.addHyperlinkListener(new HyperlinkAdapter() {
					public void linkActivated(HyperlinkEvent ev) {
						Workbench.getInstance().getHelpSystem().displayHelpResource(_help_link);
					}
				});
				return form;
			}	
			else {
				return null;
			}
		}
	}
	
	/**
	 * Refreshes the selected-item fields from the tree, then notifies listeners. Testcases,
	 * profiles and results get typed selections carrying the repository and this view's ID.
	 * Repositories and datasets get the plain selection from getSelection. Any other object, or an
	 * empty selection, sends no event.
	 */
	public void selectionOccurred() {
		if(_debug_progress) Debug.log.out("NavigatorView.selectionOccurred() -");
		setupSelectionItems();
		Object[] list = changeListeners.getListeners();
		ISelection selection = null;
		
		Object obj = getTreeSelection();
		if(obj instanceof HTTPTestCase) {
			HTTPTestCase tc = (HTTPTestCase)obj;
			selection = new TestcaseSelection(tc, _selectedRepo, ID);
		}
		else if(obj instanceof LoadProfile) {
			LoadProfile lp = (LoadProfile)obj;
			selection = new LoadProfileSelection(lp, _selectedRepo, ID);
		}
		else if(obj instanceof LoadtestResult) {
			LoadtestResult ltr = (LoadtestResult)obj;
			selection = new ResultsSelection(ltr, _selectedRepo, ID);
		}
		else if(obj instanceof Repository || obj instanceof DataSet) {
			selection = getSelection();
		}
		if(selection == null || selection.isEmpty()) {
			return;
		}
		for(int i=0; i<list.length; i++) {
			SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
			((ISelectionChangedListener)list[i]).selectionChanged(event);
		}
	}
	
	public void repositoryOpened(Repository repo) 
	{
		final WptRepository repository = (WptRepository)repo;
		// run on the UI thread to avoid SWTException: Invalid thread access
		if((getSite() != null) && (getSite().getShell() != null) && (getSite().getShell().getDisplay() != null)) {
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if(_viewer != null && !_viewer.getTree().isDisposed()) {	
						synchronized(_viewer.getTree()) {
							if(_debug_progress) Debug.log.out("NavigatorView.repositoryOpened()");
							
							try {
								addTreeData(repository);
								updateRecentlyUsed(repository.getFilePath());
								repository.addRepositoryListener(_repoListener);
							} catch(Exception e) {
								DetailedError errorObject = 
									DetailedErrorFactory.createDetailedRepositoryError(
											repository.getFilePath(), e);
								DetailedErrorDialog dialog = new DetailedErrorDialog(getSite().getShell(), errorObject);
								dialog.open();
								Debug.log.out("NavigatorView.repositoryOpened() - ", e);
								RepositoryManager.getInstance().closeWithoutSave(repository);
							}
						} // synchronized(_viewer.getTree())
					}	// if(_viewer != null && !_viewer.getTree().isDisposed())	
				} // run()
			});			
		}
	}
	
	public void repositoryOpenFailed(final String repoName, final int reason) {
		if(_debug_progress) Debug.log.out("NavigatorView.repositoryOpenFailed() - " + repoName + " reason: " + reason);
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				NavigatorDialog dialog = new NavigatorDialog(getSite().getShell(), repoName, reason);
				dialog.open();
			}
		});
	} // method
	
	public void setSelectedRepository(Repository repo) {
		_selectedRepo = repo;
		if(_debug_progress) Debug.log.out("NavigatorView.setSelectedRepository()- " + repo.getFilePath());
	}

	public void setSelectedTestcase(HTTPTestCase tc) {
		if(_debug_progress) if(tc != null) Debug.log.out("NavigatorView.setSelectedTestcase() " + tc.getName());
		_selectedTC = tc;
	}

	public void setSelectedDataset(DataSet set) {
		if(_debug_progress) if(set != null) Debug.log.out("NavigatorView.setSelectedDataset() - " + set.getName());
		_selectedDataset = set;		
	}

	public void setSelectedProfile(LoadProfile lp) {
		if(_debug_progress) if(lp != null) Debug.log.out("NavigatorView.setSelectedProfile() " + lp.getName());
		_selectedProfile = lp;		
	}

	public void setSelectedResults(LoadtestResult result) {
		if(_debug_progress) if(result != null) Debug.log.out("NavigatorView.setSelectedResults() " + result.getName());
		_selected_loadtest_result = result;
	}
	
	/**
	 * True once anything has been cut, copied or deleted. Only dispose resets _cutCopyObject.
	 */
	public boolean pasteAllowed() {
		if(_cutCopyObject != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Applies the rename, then notifies listeners whether or not it was accepted.
	 */
	public void itemModified(String editText, TreeItem unNamed, TreeItem Parent) {
		processRename(editText, Parent, unNamed);
		selectionOccurred();
	}
	
	public Menu getRecentlyUsed()
	{
		return _menuManager.getRecentlyUsed();
	}
}// class
