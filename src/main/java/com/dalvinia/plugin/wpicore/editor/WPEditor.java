/*
 * Shows an HTTP test case as a tree of pages and their transactions in an Eclipse editor part, and
 * lets the user switch between the main test case and its replays, compare against another test
 * case, and cut, copy, paste, undo and edit entries. setData reads the test case and repository
 * from the WPEditorInput; if the repository is not loaded it asks RepositoryManager to open it,
 * and repositoryOpened or elementsAdded later calls setData again. The displayed test case lives
 * in an inner wrapper that registers as a composite listener on every node, so model changes flow
 * through compositeEventOccurred into the content provider and the totals bar. Replayer, Recorder,
 * repository-list and workbench-selection callbacks all feed into the same state, and most UI work
 * is moved onto the display thread with syncExec or asyncExec. _mainTestcase is the test case the
 * editor was opened for; when the wrapper holds a replay instead, _replay is set and
 * updateModifiable makes the editor read-only.
 */
package com.dalvinia.plugin.wpicore.editor;

import com.aldelix.command.Command;
import com.aldelix.model.CompositeEvent;
import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;
import com.aldelix.model.iCompositeListener;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.trainer.recorder.iHTTPRecorderListener;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.analyzer.test.TestManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editor.configuration.EditTransactionDialog;
import com.dalvinia.plugin.wpicore.editor.configuration.EditWebPageDialog;
import com.dalvinia.plugin.wpicore.editor.view.TransactionElement;
import com.dalvinia.plugin.wpicore.editor.view.WPEditorContentProvider;
import com.dalvinia.plugin.wpicore.editor.view.WPEditorElement;
import com.dalvinia.plugin.wpicore.editor.view.WPEditorLabelProvider;
import com.dalvinia.plugin.wpicore.editor.view.WPEditorTableManager;
import com.dalvinia.plugin.wpicore.editor.view.WebPageElement;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionModified;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageModified;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.table.BaseTreeProvider;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.ListObserver;
import org.apache.commons.collections.ObservableList;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.INullSelectionListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.EditorPart;

/**
 * The WPEditor class is the main provider for editing of test cases.
 * It provides the Editor and the corresponding content and label providers.
 */
@SuppressWarnings("rawtypes")
public class WPEditor extends EditorPart
	implements ReplayerListener, SelectionListener, ListObserver, ISelectionProvider, OpenRepositoryListener,
		ISelectionListener, INullSelectionListener, iHTTPRecorderListener, RepositoryListener {

	private Composite _body;
	private Composite _top;
	private TotalsComposite _totals;
	/**
	 * Replay record for the displayed test case, obtained from _mainTestcase.getReplay(tc); null
	 * whenever the main test case itself is shown, which is what isShowingReplay tests.
	 */
	private HTTPTestCaseReplay _replay;
	private Repository _repository;
	private String _title;
	private Image _titleImage;
	private Tree _tree;
	private WPEditorTableManager _manager;
	private ObservableList _repoList;
	/**
	 * Atomic because stopped() is called back by the recorder and uses compareAndSet to clear it
	 * once, while setData, setRecording and elementRemoved set it from other paths.
	 */
	public final AtomicBoolean _recording = new AtomicBoolean();
	/**
	 * Holds ISelectionChangedListener registrations made through the ISelectionProvider methods;
	 * dispose sets it to null, so removeSelectionChangedListener checks for null first.
	 */
	private ListenerList changeListeners;
	/**
	 * The test case the editor was opened for. The wrapper below may hold this or one of its
	 * replays; many checks compare the two by identity to decide which one is showing.
	 */
	private HTTPTestCase _mainTestcase;
	private TreeViewer _viewer;
	private WPEditorLabelProvider _labelProvider;
	/**
	 * Either a WPEditorContentProvider over the displayed test case or a BaseTreeProvider
	 * placeholder that shows the no_display text; most methods test the type with instanceof
	 * before casting.
	 */
	private IContentProvider _contentProvider;
	/**
	 * Created lazily by setData or handleImport and bound to the displayed test case; until then
	 * it is null, which the can* methods, getUndoStack and select depend on.
	 */
	private WPEditorClipboard _clipboard;
	private WPEditorMenuActionManager _menuManager;
	private ReplayComboManager _replayManager;
	private IContextActivation _contextActivation;
	private ISelectionService _selectionService;
	/**
	 * Result slot written inside syncExec runnables by canUndo, canRedo, canPaste, canEdit and
	 * checkCCPSelection and read right after syncExec returns; the synchronized(this) blocks
	 * around most of those calls keep two queries from sharing it at once.
	 */
	boolean rc = false;
	boolean _disposed = false;
	/**
	 * _importNewPage picks the handleImport path: true appends the imported transaction as a new
	 * page, false inserts the bare transaction next to the selected one.
	 */
	public boolean _exportRequest = true;
	public boolean _importNewPage = true;
	/**
	 * True when the displayed test case exists and has at least one child; recomputed by
	 * checkEditable and checkSize, and a change in checkSize resets the menu.
	 */
	private boolean _editable = false;
	private boolean _isSorted = false;
	/**
	 * Set by replayStopped and cleared when a replay starts; in the replayer's fast mode completed
	 * pages are only recorded, not selected, until this becomes true.
	 */
	private boolean _replayFinished = false;
	/**
	 * Source id stamped on the selections that getSelection builds. setTableSelection and
	 * containsPage set it to the caller's id for the duration of the selection update and put the
	 * editor ID back before returning.
	 */
	private String _sourceId =
		"com.dalvinia.plugin.wpicore.editor.WPEditor";
	/**
	 * Index of the last page whose replay copy has as many children as the main page; -1 means
	 * none yet. replayStopped re-checks the final page only when this is not -1.
	 */
	private int _lastCompletedPage = -1;
	
	/** Flag indicating whether the testcase shown in the editor can be modified.
	 */
	private boolean _isModifiable = true;
	
	/**
	 * Owns the reference to the displayed test case and keeps this editor registered as a
	 * composite listener on it; always replace it through setTestcase so listeners move with it.
	 */
	private final TestcaseWrapper _testcase_wrapper = new TestcaseWrapper();

	public final static String ID_EDITOR =
		"com.dalvinia.plugin.wpicore.editor.WPEditor";
	
	/**
	 * Initial value comes from SystemProperties; setShowIntercepts writes both the property and
	 * this field.
	 */
	private boolean _showIntercepts = SystemProperties.getInstance().getShowInterceptsInEditor();

	/**
	 * Debug switches read once when the class loads; each gates only Debug.log output for one area
	 * (progress, table, selection, data).
	 */
	public static boolean _debug_progress =
		DebugProperties.getDebugState("WPEditor.progress");
	public static boolean _debug_table =
		DebugProperties.getDebugState("WPEditor.table");
	public static boolean _debug_selection =
		DebugProperties.getDebugState("WPEditor.selection");
	public static boolean _debug_data =
		DebugProperties.getDebugState("WPEditor.data");

	
	/**
	 * Registers with the repository list and the Replayer before any widget exists, so
	 * notifications can arrive before createPartControl; dispose removes both registrations. The
	 * constructor also sets the default part name and icon and activates the standalone editor
	 * context, which dispose deactivates.
	 */
	public WPEditor() {
		if (_debug_progress)
			Debug.log.out("WPEditor() -");
		_manager = new WPEditorTableManager(this);
		_repoList = RepositoryManager.getInstance().getRepositoryList();
		_repoList.addObserver(this);
		changeListeners = new ListenerList();
		_menuManager = new WPEditorMenuActionManager(this);
		_replayManager = new ReplayComboManager(this);
		Replayer.getInstance().addReplayerListener(this);

		setPartName(TextFactory.getText("WPEditor.editor"));
		_title = TextFactory.getText("WPEditor.editor");
		_titleImage = WPImageCache.getInstance().getImage("testcase.gif");
		setTitleImage(_titleImage);
		
		IContextService ctx_service = PlatformUI.getWorkbench().getAdapter(IContextService.class);
		_contextActivation = ctx_service.activateContext("com.dalvinia.plugin.wpicore.context.editor.standalone");
	}
	
	/**
	 * Works only once the clipboard has been created by setData or handleImport, since the stack
	 * is taken from _clipboard.
	 */
	public Stack getUndoStack() {
		return _clipboard.getUndoStack();
	}

	/**
	 * Builds the top bar (replay combo, totals, menu arrow) and then the tree, viewer, content and
	 * label providers. setData must come after _tree and _viewer exist because it checks
	 * _tree.isDisposed and sets the viewer's provider; replays are set up only when setData left a
	 * test case in the wrapper.
	 */
	@Override
	public void createPartControl(Composite parent) {
		if (_debug_progress)
			Debug.log.out("WPEditor.createPartControl(Composite) -");
		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new BorderLayout());
		_top = new Composite(_body, SWT.NONE);
		BorderLayout layout = new BorderLayout();
		layout.setInsets(2, 2);
		layout.setHgap(5);
		_top.setLayout(layout);
		_top.setLayoutData(BorderLayout.NORTH);
		_replayManager.createReplayCombo(_top);
		_totals = new TotalsComposite(_top, this);
		_totals.setLayoutData(BorderLayout.CENTER);

		// Flat down-arrow button at the east edge; WPEditorMenuActionManager takes it over as the
		// trigger for the editor menu.
		Button menu = new Button(_top, SWT.ARROW | SWT.DOWN | SWT.FLAT);
		menu.setImage(WPImageCache.getInstance().getImage("error.gif"));
		menu.setLayoutData(BorderLayout.EAST);
		_menuManager.setMenuButton(menu);

		_tree = _manager.createTableTree(_body);
		_viewer = new TreeViewer(_tree);
		setupContentProvider();
		_labelProvider = new WPEditorLabelProvider(this);
		_viewer.setLabelProvider(_labelProvider);
		
		setData();
		if(_testcase_wrapper.hasTestcase()) {
			setupReplays();
		}
		Workbench.getInstance().getHelpSystem().setHelp(_body,
			"com.dalvinia.analyzer.help.testcase_editor");
		// The editor listens to workbench selections to pick up TransactionModified and
		// WebPageModified notices; the service is kept so dispose can unregister.
		ISelectionService service =
			WpiCore.getDefault().getWorkbench().getActiveWorkbenchWindow().getSelectionService();
		if(service != null) {
			service.addSelectionListener(this);
			_selectionService = service;
		}
		_menuManager.createContextMenu();
	}
	
	/**
	 * Accepts only WPEditorInput, because every later method casts getEditorInput() to that type.
	 * Registering this part as the site's selection provider makes getSelection the selection the
	 * workbench sees for the editor.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input)
		throws PartInitException {
		if (!(input instanceof WPEditorInput))
			throw new PartInitException("Invalid Input: " + "Must be WPEditorInput");
		setSite(site);
		setInput(input);
		setPartName(((WPEditorInput) input).getTcName());
		getSite().setSelectionProvider(this);
	}
	
	/**
	 * Saving is not handled by this part: doSave and doSaveAs do nothing, isDirty, isSaveAsAllowed
	 * and isSaveOnCloseNeeded all return false, so the workbench never prompts to save.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {}

	@Override
	public void doSaveAs() {}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
	
	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}

	/**
	 * This is a callback that will allow us to create the content
	 * provider for the table and make any associated data assignments
	 */
	private void setupContentProvider() {
		// The provider is attached to the viewer before its input is set, then the columns are
		// built, the current recording flag is passed on, and _editable is recomputed for the new
		// input.
		_contentProvider = new WPEditorContentProvider(this);
		_viewer.setContentProvider(_contentProvider);
		((WPEditorContentProvider) _contentProvider).setInput(_testcase_wrapper.getTestcase());
		_manager.setColumns();
		((WPEditorContentProvider) _contentProvider).setRecording(
			_recording.get());
		
		checkEditable();
	}
	
	/**
	 * Example: a test case with 3 pages gives _editable true; a null or empty test case gives
	 * false.
	 */
	private void checkEditable() {
		HTTPTestCase tc = _testcase_wrapper.getTestcase();
		_editable = (tc != null) && (tc.getCompositeSize() > 0);
	}

	/**
	 * Creates a set of replays for the editor.
	 */
	private void setupReplays() {
		// Replays are loaded asynchronously so the combo is filled after the current UI event
		// finishes; without a main test case there is nothing to list and the call only logs.
		if (_debug_progress)
			Debug.log.out("WPEditor.setupReplays() -");
		if (_mainTestcase == null) {
			Debug.log.out("WPEditor.setupReplays() - Null testcase");
			return;
		}

		// After the combo changes size the top bar is laid out again and the menu reset so
		// replay-related items match the new list.
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				_replayManager.setupReplays();
				WPEditor.this._top.layout();
				_menuManager.resetMenu();
			}
		});
	}
	
	/**
	 * Runs after a repository finishes opening. When the input asks to show a test case other than
	 * the main one, the combo must contain it by name; only then does the editor switch to that
	 * replay, become read-only, refresh the tree, restore any stored comparison and reapply the
	 * percentage mode.
	 */
	private void showReplayAndComparison() {
		if (_debug_progress)
			Debug.log.out("WPEditor.showReplayAndComparison");
		final WPEditorInput input = (WPEditorInput)getEditorInput();
		final HTTPTestCase tc = input.getShowingTestcase();
		if(tc == null) {
			if (_debug_progress)
				Debug.log.out("WPEditor.showReplayAndComparison() - null tc from input");
			return;
		}
		if(tc != _mainTestcase) {
			getSite().getWorkbenchWindow().getShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					if(!_replayManager.findReplay(tc.getName()))  {
						if (_debug_progress)
							Debug.log.out("WPEditor.showReplayAndComparison() - unable to find replay in list");
						return;
					} else {
						_replayManager.updateSelection();
					}
					_testcase_wrapper.setTestcase(tc);
					_replay = _mainTestcase.getReplay(tc);
					updateModifiable(false);
					updateSelection();
					if(input.getComparisonTestcase() != null) {
						showComparison(input.getComparisonTestcase());
					}
					setShowingPercentage(input.getPercentage());
				}
			});
		}
	}
	
	/**
	 * Starting a recording subscribes this editor to the Recorder; stopping unsubscribes. When
	 * stopping finds no test case in the wrapper the editor has been closed or disposed, so the
	 * content provider and totals are left alone.
	 */
	public void setRecording(boolean rec) {
		if (_debug_progress) {
			Debug.log.out("WPEditor.setRecording() - " + rec);
		}
		_recording.set(rec);
		if(rec) {
			Recorder.getInstance().addRecorderListener(this);
		} else {
			Recorder.getInstance().removeRecorderListener(this);
			if(!_testcase_wrapper.hasTestcase())
				return; // disposed of or closed by user
		}
		if (_contentProvider instanceof WPEditorContentProvider) {
			WPEditorContentProvider provider = 
				(WPEditorContentProvider) _contentProvider;
			// A provider without input is given the displayed test case before the recording flag
			// is applied.
			if(provider.getInput() == null) {
				provider.setInput(_testcase_wrapper.getTestcase());
			}
			provider.setRecording(rec);
		}
		_totals.calculateAndDisplayTotals();
	}

	/**
	 * Sets the input data to the viewer.
	 */
	public void setData() {
		if (_debug_progress)
			Debug.log.out("WPEditor.setData() - ");
		// With the tree already disposed, only a placeholder provider is installed, and even that
		// only when a viewer still exists.
		if (_tree.isDisposed()) {
			Debug.log.out("WPEditor.setData() - tree is disposed");
			_contentProvider =
				new BaseTreeProvider(TextFactory.getText("WPEditor.no_display"), 0);
			if (_viewer == null) {
				return;
			}
			_viewer.setContentProvider(_contentProvider);
			return;
		}
		try {
			// First pass outside the runnable: load the main test case and repository from the
			// input and clear any replay. updateModifiable(false) keeps the editor read-only until
			// the UI step below decides.
			_testcase_wrapper.setTestcase(((WPEditorInput) getEditorInput()).getTestCase());
			checkEditable();
			_mainTestcase = _testcase_wrapper.getTestcase();
			_replay = null;
			_repository = ((WPEditorInput) getEditorInput()).getRepository();
			updateModifiable(false);
			// No repository object yet: ask RepositoryManager to open it by name; the result comes
			// back through repositoryOpened or repositoryOpenFailed. With no name at all the
			// editor cannot load anything and closes.
			if (_repository == null) {
				if (_debug_progress)
					Debug.log.out(
						"WPEditor.setData() - repository requested "
							+ ((WPEditorInput) getEditorInput()).getRepoName());
				if (((WPEditorInput) getEditorInput()).getRepoName() == null) {
					Debug.log.out("WPEditor.setData() - null repository name");
					getSite().getWorkbenchWindow().getActivePage().closeEditor(this, false);
					return;
				}
				RepositoryManager.getInstance().openWptRepository(((WPEditorInput) getEditorInput()).getRepoName(), this);
			} else {
				_repository.addRepositoryListener(this);
			}
			// Without a test case the repository is still opening; repositoryOpened or
			// elementsAdded will call setData again once it is loaded.
			if (!_testcase_wrapper.hasTestcase())
				return;
			getSite()
				.getWorkbenchWindow()
				.getShell()
				.getDisplay()
				.syncExec(new Runnable() {
				public void run() {
					if (WPEditor._debug_progress)
						Debug.log.out("WPEditor.setData() - entering syncExec");
					final WPEditorInput input = (WPEditorInput) getEditorInput();
					// The input is read again on the UI thread. The wrapper is first pointed at
					// the main test case and then at the showing test case, so listeners end up on
					// whichever one is displayed.
					_mainTestcase = input.getTestCase();
					if (WPEditor._debug_data) {
						final String name = (_mainTestcase == null ? null : _mainTestcase.getName());
						Debug.log.out("WPEditor.setData() - main testcase = " + name);
					}
					HTTPTestCase tc = _mainTestcase;
					_testcase_wrapper.setTestcase(_mainTestcase);
					_replay = null;
					if (input.getShowingTestcase() != null) {
						tc = input.getShowingTestcase();
					}
					_testcase_wrapper.setTestcase(tc);
					if (WPEditor._debug_data) {
						final String name = (tc == null ? null : tc.getName());
						Debug.log.out("WPEditor.setData() - testcase = " + name);
					}
					if (_viewer == null) {
						Debug.log.out("WPEditor.setData() - no viewer");
						return;
					}
					if (tc == null) {
						_contentProvider =
							new BaseTreeProvider(
								TextFactory.getText("WPEditor.no_display"),
								0);
						_viewer.setContentProvider(_contentProvider);
						return;
					}
					// _replay is derived only when a replay is shown; for the main test case it
					// stays null, which later makes the editor modifiable.
					if (tc != _mainTestcase)
						_replay = _mainTestcase.getReplay(tc);
					// The clipboard is created once, bound to the first displayed test case; later
					// switches retarget it through setTestcase.
					if (_clipboard == null) {
						_clipboard = new WPEditorClipboard(tc,
								(WptRepository) _repository,
								WPEditor.this);
						if (WPEditor._debug_data) {
							Debug.log.out("WPEditor.setData() - created clipboard");
						}
					}
					// Redraw is off while the provider is replaced; expanding and then collapsing
					// makes the viewer create items for every node while leaving the tree
					// collapsed.
					_viewer.getTree().setRedraw(false);
					if (WPEditor._debug_data) {
						Debug.log.out("WPEditor.setData() - setting up content provider");
					}
					if (!(_contentProvider instanceof WPEditorContentProvider)) {
						setupContentProvider();
					} else {
						((WPEditorContentProvider) _contentProvider).setInput(tc);
					}
					_viewer.expandAll();
					_viewer.collapseAll();
					_viewer.getTree().setRedraw(true);
					setShowingPercentage(input.getPercentage());
					// If the Recorder is already recording into this same test case, the editor
					// joins that recording: it subscribes and tells the provider, as
					// setRecording(true) would.
					synchronized (_tree) {
						if(Recorder.getInstance().getRecording() &&
							Recorder.getInstance().getTestcase() == tc) {
							_recording.set(true);
							Recorder.getInstance().addRecorderListener(WPEditor.this);
							((WPEditorContentProvider) _contentProvider).setRecording(true);
						}
						_title = _mainTestcase.getName();
						setTextFields(_title);
						// An empty test case shows the placeholder instead of an empty tree; the
						// editor is still made modifiable when the main test case is shown.
						if(tc.getCompositeSize() == 0) {
							_contentProvider = new BaseTreeProvider(
								TextFactory.getText("WPEditor.no_display"),
								0);
							_viewer.setContentProvider(_contentProvider);
							_totals.calculateAndDisplayTotals();
							updateModifiable(_replay == null);
							return;
						}
					}
					_totals.calculateAndDisplayTotals();
					_menuManager.updateMenuItems(getSelection());
					if(input.getComparisonTestcase() != null) {
						showComparison(input.getComparisonTestcase());
					}
					if (WPEditor._debug_progress)
						Debug.log.out("WPEditor.setData() - leaving syncExec");
					// Example: input showing the main test case leaves _replay null, so
					// updateModifiable(true); input showing a replay sets _replay, so it passes
					// false.
					updateModifiable(_replay == null);
				}
			});
		} catch (Exception ex) {
			// Any failure while loading goes to closeOnError(true), which waits briefly, reports
			// the missing test case and closes the editor.
			Debug.log.out("WPEditor.setData() - ", ex);
			closeOnError(true);
		}
	}

	public Repository getRepository() {
		return _repository;
	}

	public HTTPTestCase getTestcase() {

		return _mainTestcase;
	}
	
	public HTTPTestCase getDisplayedTestcase() {
		return _testcase_wrapper.getTestcase();
	}

	public String getTitle() {
		return _title;
	}

	@Override
	public void setFocus() {
		if (_debug_progress)
			Debug.log.out("WPEditor.setFocus() -");
		// _repoList is null only after dispose has run; re-registering keeps the repository
		// observer in place and the log line marks this as an error path.
		if (_repoList == null) {
			_repoList =
				RepositoryManager.getInstance().getRepositoryList();
			_repoList.addObserver(this);
			Debug.log.out("WPEditor.setFocus() - Error creating editor");
		}
		_viewer.getControl().setFocus();

	}
	
	/**
	 * Notification of changes on one of the components.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (_debug_progress)
			Debug.log.out("WPEditor.widgetSelected(event) -");
		Object[] listeners = changeListeners.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] instanceof ISelectionListener) {
				((ISelectionListener) listeners[i]).selectionChanged(this, getSelection());
			}
		}
	}

	/**
	 * Handles the revert command
	 *
	 */
	public void handleRevert() {
		// Passing false rebuilds the table from the test case already displayed, so a shown replay
		// stays shown; the comparison is then dropped.
		restoreTable(false);
		clearComparison();
	}
	
	/**
	 * Handles only CompositeWrapper paste objects. The wrapped transaction is cloned through
	 * HttpTransactionFactory and imported with _importNewPage forced true, and the flag is left
	 * false afterwards whatever it was before.
	 */
	public void pasteAsNewPage() {
		Object o = Command.getPasteObject();
		if (o instanceof CompositeWrapper) {
			CompositeWrapper wrapper = (CompositeWrapper) o;
			_importNewPage = true;
			HttpTransaction txn = HttpTransactionFactory.cloneTransaction(
				(HttpTransaction) wrapper.getWrappedObject());
			handleImport(txn);
			_importNewPage = false;
		}
	}
	
	/**
	 * Handles the imported transaction(s)
	 * @param txn HttpTransaction to be imported
	 */	
	public void handleImport(HttpTransaction txn) {
		HTTPTestCase tc = _testcase_wrapper.getTestcase();
		
		//if no clipboard, initialize it
		if (_clipboard == null) {
			_clipboard =
				new WPEditorClipboard(tc,
					(WptRepository) _repository,
					this);
			if (WPEditor._debug_data) {
				Debug.log.out("WPEditor.handleImport() - created clipboard");
			}
		}
		
		WebPage page = new WebPage(txn);
		if (!(_contentProvider instanceof WPEditorContentProvider)) {
			setupContentProvider();
		}
		TreeItem[] selection = _viewer.getTree().getSelection();
		((WPEditorInput) getEditorInput()).setShowingTestcase(tc);
		_clipboard.setTestcase(tc);
		if (selection.length > 0) {
			TreeItem item = selection[0];
			if (item.getData() != null) {
				if (item.getData() instanceof WPEditorElement) {
					WPEditorElement data = (WPEditorElement) item.getData();
					WebPage selected_page = data.getPage();
					HttpTransaction selected_txn = data.getTransaction();
					
					if (_importNewPage) { //adding to end of tc; append page			
						try {	
							_clipboard.add(page);
							_clipboard.paste(selected_page);
						} catch (Exception ie) {
							Debug.log.out("WPEditor.handleImport() - ", ie);
						}
					} else { //adding to testcase; just insert txns into page
						try {
							_clipboard.add(txn);
							_clipboard.paste(selected_txn);
						} catch (Exception ie) {
							Debug.log.out("WPEditor.handleImport() - ", ie);
						}
					}
				} else {
					// A selected row holding something other than a WPEditorElement stops the
					// import without pasting.
					Debug.log.out("WPEditor.handleImport() - invalid tree item");
					return;
				}
			} else {
				Debug.log.out("WPEditor.handleImport() - invalid tree data");
			}
		} else { // if import to empty tc
			try {
				_clipboard.add(page);
				_clipboard.paste(null);
			} catch (Exception ex) {
				Debug.log.out("WPEditor.handleImport() - ", ex);
			}
		}
	}
	
	/**
	 * Updates the main table with the contents of the selected replay
	 * @param tc the testcase to show
	 * @param replay the replay to show
	 */
	public void replaySelected(HTTPTestCase tc, HTTPTestCaseReplay replay) {
		clearComparison();
		_testcase_wrapper.setTestcase(tc);
		_replay = replay;
		updateSelection();
		if (replay == null || tc == _mainTestcase) {
			updateModifiable(true); //show main testcase
		} else {
			updateModifiable(false);
		}
		_menuManager.resetMenu();
		_totals.calculateAndDisplayTotals();
	}
	
	/**
	 * Updates the viewer with the testcase currently being viewed in the editor.
	 * This may be a replay testcase or the main test case.
	 */
	private void updateSelection() {
		if (!(_contentProvider instanceof WPEditorContentProvider)) { //get called before elements added
			if (!_testcase_wrapper.hasTestcase())
				return; //closed or disposed of by user
			if (_testcase_wrapper.getTestcase().getCompositeSize() == 0) {
				notifyListeners();
				return;
			}
			setupContentProvider();
		}
		// An empty test case gets the placeholder provider and the totals are recomputed before
		// the viewer switches to it.
		if (_testcase_wrapper.getTestcase().getCompositeSize() == 0) { 
			_contentProvider = new BaseTreeProvider(
				TextFactory.getText("WPEditor.no_display"), 0);
			_totals.calculateAndDisplayTotals();
			_viewer.setContentProvider(_contentProvider);
			_viewer.refresh();
			notifyListeners();
			return;
		}
		// Same rebuild pattern as setData: redraw off, push the new input to provider, editor
		// input and clipboard, expand and collapse to create items, then redraw and refresh.
		_viewer.getTree().setRedraw(false);
		updateDataManagers();
		_viewer.expandAll();
		_viewer.collapseAll();
		_viewer.getTree().setRedraw(true);
		_viewer.refresh();
		_menuManager.resetMenu();
		_totals.calculateAndDisplayTotals();
		notifyListeners();
	}
	
	/**
	 * Keeps three views of the displayed test case in step: the provider's input, the input's
	 * showing test case (read by getSelection) and the clipboard's target.
	 */
	private void updateDataManagers() {
		HTTPTestCase tc = _testcase_wrapper.getTestcase();
		((WPEditorContentProvider)_contentProvider).setInput(tc);
		((WPEditorInput) getEditorInput()).setShowingTestcase(tc);
		if (_clipboard != null) {
			_clipboard.setTestcase(tc);
		}
	}
	
	/**
	 * Each listener receives a TestcaseSelection carrying the main test case, or the _replay
	 * object when a replay is displayed, always stamped with the editor ID rather than _sourceId.
	 */
	private void notifyListeners() {
		Object[] listeners = changeListeners.getListeners();
		Repository repo =
			((WPEditorInput) getEditorInput()).getRepository();
		for (int i = 0; i < listeners.length; i++) {
			HTTPTestCase tc = _testcase_wrapper.getTestcase();
			SelectionChangedEvent event =
				tc == _mainTestcase ? new SelectionChangedEvent(
					this,
					new TestcaseSelection(
						tc,
						repo,
						"com.dalvinia.plugin.wpicore.editor.WPEditor")) : new SelectionChangedEvent(
					this,
					new TestcaseSelection(
						_replay,
						repo,
						"com.dalvinia.plugin.wpicore.editor.WPEditor"));
			((ISelectionChangedListener) listeners[i]).selectionChanged(
				event);
		}
	}

	/**
	 * Notification of changes on one of the components.
	 *
	 * @see SelectionListener
	 */
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * Using our information to determine equivalencies, not
	 * the expected WPEditorInput
	 */
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o instanceof WPEditorInput) {
			return ((WPEditorInput) getEditorInput()).getId().equals(
				((WPEditorInput) o).getId());
		}
		return false;
	}

	/**
	 * Identity hash, independent of the input id that equals compares.
	 */
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public void dispose() {
		_disposed = true;
		if (_selectionService != null) {
			_selectionService.removeSelectionListener(this);
			_selectionService = null;
		}
		if (_contextActivation != null) {
			_contextActivation.getContextService().deactivateContext(_contextActivation);
			_contextActivation = null;
		}
		_menuManager.dispose();
		_replayManager.dispose();
		if (! _totals.isDisposed()) {
			_totals.dispose();
		}
		if (_debug_progress)
			Debug.log.out("WPEditor.dispose() -");
		try {
			if(TestManager.getInstance().getTestException()) {
				throw new IllegalStateException();
			}
			if (_repoList != null) {
				_repoList.removeObserver(this);
			}
			_repoList = null;
			Replayer.getInstance().removeReplayerListener(this);
			// The displayed test case is kept in a local because the message below names it after
			// the wrapper has been cleared.
			HTTPTestCase tc = _testcase_wrapper.getTestcase();
			_testcase_wrapper.setTestcase(null);
			_contentProvider = null;
			_labelProvider = null;
			_manager.dispose();
			_tree.dispose();
			_mainTestcase = null;
			_removedList = null;
			_titleImage = null;
			_viewer = null;
			changeListeners = null;
			elementsAdded = null;
			_clipboard = null;
			// If this editor was following a recording, it unsubscribes; when the Recorder is
			// still recording and the workbench is not shutting down, the user is told where the
			// recording continues.
			if(_recording.get()) {
				Recorder.getInstance().removeRecorderListener(this);
				if (tc != null && Recorder.getInstance().getRecording() &&
					!PlatformUI.getWorkbench().isClosing()) {
					MessageDialog.openInformation(getSite().getWorkbenchWindow().getShell(), TextFactory.getText("Information"), TextFactory.getText("WPEditor.recordingInProgress") + " " + tc.getName() + " " 
						+ TextFactory.getText("in_repository") + " " 
						+ _repository.getFilePath() + " " 
						+ TextFactory.getText("WPEditor.recordingInProgressEnd"));
				}
			}
			// The repository reference is cleared only after its listener is removed and after the
			// message above has used its file path.
			if(_repository!= null)
				_repository.removeRepositoryListener(this);
			_repository = null;
			_replay = null;
			super.dispose();
		} catch (Exception ex) {
			Debug.log.out("WPEditor.dispose() -", ex);
		}
	}
	
	public boolean isDisposed() {
		return _disposed;
	}
	
	/**
	 * Repository additions need no action; removal of the main test case closes the editor without
	 * saving.
	 */
	public void itemAdded(Repository repo, Object object) {}

	public void itemRemoved(Repository repo, Object object) {
		if (object == _mainTestcase) {
			getSite().getPage().closeEditor(this, false);
		}
	}

	/**
	 * List passed to the latest removal callback, kept in a field so the UI-thread runnable can
	 * check that it is the repository list.
	 */
	@SuppressWarnings("unchecked")
	private List _removedList;
	
	/**
	 * Queue of pending add notifications, guarded by its own monitor because the add callback and
	 * the UI-thread drain run on different threads.
	 */
	private ArrayList elementsAdded = new ArrayList();
	
	/** 
	 * Queues the added elements and looks for the repository of this editor among them.
	 */
	public void elementsAdded(final List list, final int start_index, final int num_added) {
		if (_debug_table)
			Debug.log.out("WPEditor.elementsAdded(...) -", new Exception());
		if(_testcase_wrapper.hasTestcase()) { //testcase is open/displayed - ignore adds
			return;
		}
		synchronized(elementsAdded) {
			elementsAdded.add(new ElementAdded(list, start_index, num_added));
		}
		if(getSite() == null) {
			Debug.log.out("WPEditor.elementsAdded() - null site");
			return;
		}
		if(getSite().getPage() == null) {
			Debug.log.out("WPEditor.elementsAdded() - null page");
			return;
		}
		if(getSite().getPage().getWorkbenchWindow() == null) {
			Debug.log.out("WPEditor.elementsAdded() - null workbench");
			return;
		}
		if(getSite().getPage().getWorkbenchWindow().getShell() == null) {
			Debug.log.out("WPEditor.elementsAdded() - null shell");
			return;
		}
		if(getSite().getPage().getWorkbenchWindow().getShell().getDisplay() == null) {
			Debug.log.out("WPEditor.elementsAdded() - null display");
			return;
		}
		getSite().getPage().getWorkbenchWindow().getShell().getDisplay().syncExec(new Runnable() {

			public void run() {
				synchronized(elementsAdded) {
				for(int w = 0; w < elementsAdded.size(); w++) {
					ElementAdded ea = (ElementAdded)elementsAdded.get(w);
					List _list = ea.getList();
					int _start_index = ea.getStartIndex();
					int _num_added = ea.getNumAdded();
					// Example: start index 3 with 2 added reads list items 3 and 4.
					for(int i=0;i<_num_added;i++) {
						Object object = _list.get(_start_index + i);
						if (_list == _repoList) { // repo being opened/import
							Repository repo = (Repository)object;
							if (repo.getFilePath().equals(
								((WPEditorInput) getEditorInput()).getRepoName())) {
								Iterator testcases = repo.getTestcaseList().iterator();
								while(testcases.hasNext()) {
									HTTPTestCase tc = (HTTPTestCase)testcases.next();
									if (tc.getName().equals(
										((WPEditorInput) getEditorInput()).getTcName())) {
										((WPEditorInput) getEditorInput())
											.setData(tc, repo);
										setData();
										setupReplays();
										if (_debug_progress)
											Debug.log.out("WPEditor.elementsAdded() - found repository");
										// This break leaves only the test case loop; the remaining
										// added items and queued entries are still scanned.
										break;
									}
								}
							}
						} 
					}
				}
				// The queue is emptied after the pass, then checkSize installs the placeholder if
				// nothing was loaded.
				elementsAdded.clear();
				checkSize();
				}
			}
		});
	}

	/** 
	 * Closes the editor when its repository is removed.
	 */
	public void elementRemoved(List list, final Object element, int index) {
		if (_debug_table)
			Debug.log.out("WPEditor.elementRemoved() -");
		_removedList = list;
		getSite()
		.getPage()
		.getWorkbenchWindow()
		.getShell()
		.getDisplay()
		.syncExec(new Runnable() {
			public void run() {
				if(_removedList != _repoList) {
					return;
				}
				if(_repository == null) {
					return;
				}
				if(_repository == element) {
					_recording.set(false);
					Recorder.getInstance().removeRecorderListener(WPEditor.this);
					if(_contentProvider instanceof WPEditorContentProvider) {
						((WPEditorContentProvider) _contentProvider).setRecording(false);
					}
					getSite().getPage().closeEditor(
						WPEditor.this, false);
				}
			}
		});
	}

	/** 
	 * Clears the repository list and closes the editor when the repository list is emptied.
	 */
	public void elementsRemoved(List list) {
		if (_debug_table)
			Debug.log.out("WPEditor.elementsRemoved(list) -");
		_removedList = list;
		getSite()
		.getPage()
		.getWorkbenchWindow()
		.getShell()
		.getDisplay()
		.syncExec(new Runnable() {
			public void run() {
				if(_removedList != _repoList) {
					return;
				}
				_removedList.clear();
				getSite().getPage().closeEditor(WPEditor.this,
								false);
			}
		});
	}

	public void elementsRemoved(List list, Collection elements) {
		Debug.log.out("WPEditor.elementsRemoved(): Add code - elementsRemoved");
	}

	public void elementsRetained(List list, Collection elements) {
		Debug.log.out("WPEditor.elementsRetained(): Add code - elementsRetained");
	}

	public void elementReplaced(final List list, final int index) {
		Debug.log.out("WPEditor.elementReplaced(): Add code - elementReplaced");
	}

	/**
	 * Restores table to original state or replay state
	 * @param includeReplays if true show the main testcase again
	 */
	public void restoreTable(boolean includeReplays) {
		if (_debug_progress)
			Debug.log.out("WPEditor.restoreTable() -");
		if (!(_contentProvider instanceof WPEditorContentProvider))
			return;
		_tree.removeAll(); //clear old info
		if(includeReplays) {
			_testcase_wrapper.setTestcase(_mainTestcase);
			_replay = null;
		}
		_viewer.getTree().setRedraw(false);
		((WPEditorContentProvider) _contentProvider).setInput(_testcase_wrapper.getTestcase());
		_viewer.expandAll();
		_viewer.collapseAll();
		_totals.checkComparison();
		_viewer.getTree().setRedraw(true);
		_viewer.refresh();

		if(includeReplays)
			updateModifiable(true);
		_isSorted = false;
	}

	/**
	 * Calls handler for sorting on a column
	 * @param column index of the column to sort by
	 */
	public void sortBy(final int column) {
		if (_debug_progress) {
			Debug.log.out("WPEditor.sortBy(column) -" + column);
		}
		// Fires an SWT.Selection event at the column header, so whatever listener the table
		// manager registered on that column runs; the index must be within getTreeColumns().
		_manager.getTreeColumns()[column].notifyListeners(
				SWT.Selection, new Event());
		_isSorted = true;
	}


	/**
	 * Example: a test case whose last page was just removed (0 children) sets _editable false and
	 * shows the placeholder; if _editable was true before, the menu is reset so edit actions
	 * update.
	 */
	private void checkSize() {
		boolean old_editable = _editable;
		HTTPTestCase tc = _testcase_wrapper.getTestcase();
		if (tc == null || tc.getCompositeSize() <= 0) {
			_editable = false;
			_contentProvider = new BaseTreeProvider(
				TextFactory.getText("WPEditor.no_display"), 0);
			_totals.calculateAndDisplayTotals();
			if(_viewer != null) 
				_viewer.setContentProvider(_contentProvider);
		} else {
			_editable = true;
		}
		if (_editable != old_editable) {
			_menuManager.resetMenu();
		}
	}
	
	/** 
	 * Adds a new selection listener
	 *  
	 * @param listener the Listener object
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		changeListeners.add(listener);
	}

	/** 
	 * Returns new StructuredSelection for an object or testcase 
	 *  
	 * 
 	 * @return seletion object (never null)
	 */
	public ISelection getSelection() {
		if (_debug_selection)
			Debug.log.out("WPEditor.getSelection() - " + this.toString() + " source= " + _sourceId);
		// A disposed tree gives an empty selection instead of reading tree items.
		if(_tree.isDisposed())
			return StructuredSelection.EMPTY;
		Repository repo =
			((WPEditorInput) getEditorInput()).getRepository();
		HTTPTestCase info =
			((WPEditorInput) getEditorInput()).getShowingTestcase();
		TreeItem[] selection = _viewer.getTree().getSelection();
		if (selection.length > 0) {
			TreeItem item = selection[0];
			if (item.getData() != null) {
				if (item.getData() instanceof WebPageElement) {
					WebPageElement data =
						(WebPageElement) item.getData();
					if (_debug_selection)
						Debug.log.out("   " + data.getPage());
					if (info != _mainTestcase && _replay != null) 
						return new WebPageSelection(data.getPage(), _replay, repo, _sourceId);
					else
						return new WebPageSelection(data.getPage(), info, repo, _sourceId);
				} else if (item.getData() instanceof TransactionElement) {
					TransactionElement data =
						(TransactionElement) item.getData();
					if (_debug_selection)
						Debug.log.out("   "+ data.getTransaction());
					HttpTransaction txn = data.getTransaction();
					if(info != _mainTestcase && _replay != null) 
						return new TransactionSelection(txn, findPageForTxn(txn), _replay, repo, _sourceId);
					else
						return new TransactionSelection(txn, findPageForTxn(txn), info, repo, _sourceId);
				}
			}
		} 
		// With no row selected but a test case in the wrapper, the selection names the test case;
		// the later branch covers an input that has a showing test case while the wrapper is
		// empty.
		if (_testcase_wrapper.hasTestcase()) {
			if (_debug_selection)
				Debug.log.out("   " + _testcase_wrapper.getTestcase());
			if(info != _mainTestcase && _replay != null) 
				return new TestcaseSelection(_replay, repo, _sourceId);
			else
				return new TestcaseSelection(info, repo, _sourceId);
		}
		if(info != null) {
			if (_debug_selection)
				Debug.log.out("   " + info);
			if(info != _mainTestcase && _replay != null) 
				return new TestcaseSelection(_replay, repo, _sourceId);
			else
				return new TestcaseSelection(info, repo, _sourceId);
		} 
		if (_debug_selection)
			Debug.log.out("   null selection");
		return StructuredSelection.EMPTY;
	}
	
	/** 
	 * Called when selection listener is removed
	 *  
	 * 
	 * @param listener the Listener object
	 */
	public void removeSelectionChangedListener(
		ISelectionChangedListener listener) {
			if(changeListeners == null) return;
			changeListeners.remove(listener);
	}
	
	/** 
	 * Sets selection
	 *  
	 * 
	 * @param selection an object
	 */
	public void setSelection(ISelection selection) {

		// Only TestcaseSelection values are forwarded to listeners; the tree itself is not changed
		// and other selection types are ignored.
		if(selection instanceof TestcaseSelection) {
			Object[] listeners = changeListeners.getListeners();
			for(int i=0;i<listeners.length;i++) {
				SelectionChangedEvent event =
					new SelectionChangedEvent(this, selection); 
				((ISelectionChangedListener)listeners[i]).selectionChanged(event);
			}
		}
	}
	
	/** 
	 * Handles single click selection from tree table table
	 *  
	 * 
	 */
	public void handleTableSelection() {
		if (_debug_progress)
			Debug.log.out("WPEditor.handleTableSelection() - " + getSelection().toString());
		if(getSite().getPage().getActivePart() != this) {
			getSite().getPage().activate(this);
		} else {
			Object[] listeners = changeListeners.getListeners();
			ISelection selection = getSelection();
			select(selection);
			_menuManager.updateMenuItems(selection);
			for (int i = 0; i < listeners.length; i++) {
				if (_debug_selection)
					Debug.log.out("WPEditor.handleTableSelection() - notified listener: " + listeners[i].toString());
				SelectionChangedEvent event =
					new SelectionChangedEvent(this, selection);
				((ISelectionChangedListener) listeners[i])
					.selectionChanged(event);
			}
		}
	}
	
	/** 
	 * Handles double clicks from tree table
	 *  
	 * 
	 */
	public void handleDoubleClick() {
		if(!_isModifiable)
			return;
		edit();
	}
	
	/**
	 * Sets the selection corresponding to the given webpage or transaction.
	 * Only top-level pages and the children of pages already known to the
	 * content provider are searched.
	 * @param object find corresponding treeItem for webpage or httptransaction
	 */
	public void setTableSelection(Object object, String source) {
		_sourceId = source;
		if(_debug_table)
			Debug.log.out("WPEditor.setTableSelection(object) - " + object.toString());	
		TreeItem[] root_items = _viewer.getTree().getItems();
		if(object instanceof WebPage) {
			for(int i=0;i<root_items.length;i++) {
				WPEditorElement data = 
					(WPEditorElement)root_items[i].getData();
				if(data.getPage().equals(object)) {
					if(_debug_table)
						Debug.log.out("WPEditor.setTableSelection() - selected: ArrayList from webpage "+data.toString());
					_viewer.setSelection(new StructuredSelection(data), true);
					handleTableSelection();  //update totals, menu items, etc
					_sourceId = "com.dalvinia.plugin.wpicore.editor.WPEditor";
					_viewer.reveal(data);
					return;
				}
			}
		} else if(object instanceof HttpTransaction) {
			// Needs the real content provider; the cast fails while the placeholder is installed.
			ArrayList array = 
				((WPEditorContentProvider)_contentProvider).getArrayList();
			for(int i=0; i<array.size();i++) {
				WebPageElement element = 
					(WebPageElement)array.get(i);
				for(TransactionElement child : element.getSortableList()) {
					if(child.getTransaction().equals(object)) {
						if(_debug_table)
							Debug.log.out("WPEditor.setTableSelection() - selected WPEditorItem "+child.toString() + " from txn " + object.toString());
						// a page of one transaction shows it in the page's own row
						Object row = element.hasChildren() ? child : element;
						_viewer.setSelection(new StructuredSelection(row), true);	
						handleTableSelection(); //update totals, menu items, etc
						_sourceId = "com.dalvinia.plugin.wpicore.editor.WPEditor";
						_viewer.reveal(row);
						return;
					}
				} 
			}		
		}
		_sourceId = "com.dalvinia.plugin.wpicore.editor.WPEditor";
	}

	/** 
	 * Checks whether the given page is shown at the top level of the tree
	 * @param page the page to look for
	 * @param select if true, select the corresponding treeItem.  If false
	 * 	just check whether page is present.
	 * @return if true, page was found
	 */
	public boolean containsPage(WebPage page, boolean select, String sourceId) {
		if(_debug_progress)
			Debug.log.out("WPEditor.containsPage(..) - "+page.getTransaction(page.findPageTransaction()).getTitle());	
		_sourceId = sourceId;
		TreeItem[] root_items = _tree.getItems();
		for(int i=0;i<root_items.length;i++) {
			WebPageElement data = 
				(WebPageElement)root_items[i].getData();
			if(data.getPage() == page) {
				if(select) {
					TreeItem[] items = new TreeItem[1];
					items[0] = root_items[i];
					_tree.setSelection(items);	
					handleTableSelection();  //update totals, menu items, etc
				} 
				_sourceId = "com.dalvinia.plugin.wpicore.editor.WPEditor";
				return true;
			}
		}
		_sourceId = "com.dalvinia.plugin.wpicore.editor.WPEditor";
		return false;
	}
	
	/** 
	 * Returns the webpage corresponding to the provided txn.  Does not require a 
	 * selection.
	 * 
	 * @param txn the item to find in a webpage
	 * @return the webpage, or null
	 */
	private WebPage findPageForTxn(HttpTransaction txn) {
		if(_debug_progress)
			Debug.log.out("WPEditor.findPageForTxn(txn) - " + txn.getTitle());
		TreeItem[] root_items = _tree.getItems();
		for(int i=0;i<root_items.length;i++) {
			WebPageElement data = 
				(WebPageElement)root_items[i].getData();
			WebPage page = data.getPage();
			if(page.getCompositeSize() == 1 && page.getTransaction(0) == txn)
				return page;
			Object[] children = data.getChildren();
			for(int j=0;j<children.length;j++) {
				if(((WPEditorElement)children[j]).getTransaction().equals(txn))
					return page;
			} 
		}
		return null;
	}
	
	public Tree getTree() {
		return _tree;
	}
	
	/** 
	 * Toggles tree expand/collapse
	 *  
	 * 
	 * @param expand if true expand; else collapse
	 */
	public void toggleExpand(boolean expand) {
		if(_debug_progress)
			Debug.log.out("WPEditor.toggleExpand(boolean) -"+expand);
		synchronized (_tree) {
			_tree.setRedraw(false);
			if (expand)
				_viewer.expandAll();
			else
				_viewer.collapseAll();
			StructuredSelection treeselection =
				(StructuredSelection)_viewer.getSelection();
			Object obj = treeselection.getFirstElement();
			if (obj != null)
				_viewer.reveal(obj);
			_tree.setRedraw(true);
			_viewer.refresh();
		}
	}
	
	/**
	 * Reloads the provider only when the modified test case is the one displayed and the real
	 * provider is installed.
	 */
	public void testcaseModified(HTTPTestCase tc) {
		if(_testcase_wrapper.getTestcase() == tc && (_contentProvider instanceof WPEditorContentProvider)) {
			((WPEditorContentProvider)_contentProvider).setInput(tc);
		}
	}
	
	/**
	 * One queued elementsAdded notification. The list is stored by reference, so its items are
	 * read as they are when the queue is drained.
	 */
	private class ElementAdded {
		
		private List list;
		private int start_index, num_added;
		
		ElementAdded(List _list, int _index, int _added) {
			list = _list;
			start_index = _index;
			num_added = _added;
		}
		
		public List getList() {
			return list;
		}
		
		public int getStartIndex() {
			return start_index;
		}
		
		public int getNumAdded() {
			return num_added;
		}
	}
	
	@SuppressWarnings("unused")
	public void error(List list, final String repo_name, int flags) {
		if (list == _repoList && 
			repo_name.equals(
				((WPEditorInput) getEditorInput()).getRepoName())) {
			Debug.log.out(
				"WPEditor.error(): Repository could not be opened: "
					+ repo_name);
			closeOnError(false);
		}
	}
	
	/**
	 * from_disk false closes immediately. true starts a CloseOperation thread that waits about a
	 * second, reports the missing test case and repository, and then closes.
	 */
	private void closeOnError(boolean from_disk) {
		if (_debug_progress)
			Debug.log.out("WPEditor.closeOnError(boolean) -");
		if(!from_disk) {
			getSite().getPage().closeEditor(this, false);
			return;
		}
		if(getSite() == null)
			return; // disposed of in between?
		CloseOperation close = new CloseOperation(PlatformUI.getWorkbench().getDisplay(), 
			getSite().getPage(), WPEditor.this);
		close.start();
	}

	/**
	 * Shows a message and closes the editor after a short delay.
	 */
	private class CloseOperation extends Thread {

		private IWorkbenchPage _page;
		private IEditorPart _editor;
		private Display _display;
		
		public CloseOperation(Display display, IWorkbenchPage page, IEditorPart editor) {
			_page = page;
			_editor = editor;
			_display = display;
		}
		
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {}
			if(_display.isDisposed()) //app is closing
				return;
			_display.asyncExec(new Runnable() {
				public void run() {
					// The message is shown only when the input names a test case or repository;
					// the editor is closed either way when a page is known.
					if (((WPEditorInput) _editor.getEditorInput()).getTcName() != null
						|| ((WPEditorInput) _editor.getEditorInput()).getRepoName() != null) {
						MessageDialog.openInformation(
							_display.getActiveShell(),
							TextFactory.getText("Information"),
							TextFactory.getText(
								"WPEditor.repository_not_found")
								+ " "
								+ ((WPEditorInput) _editor.getEditorInput())
										.getTcName()
								+ " "
								+ TextFactory.getText("in_repository")
								+ " "
								+ ((WPEditorInput) _editor.getEditorInput())
										.getRepoName());
					}
					if(_page != null)
						_page.closeEditor(_editor, false);
				}});
		}
	}
	
	/*
	 * Replayer listener interface
	 */

	public void aboutToStartReplay() {
		if(_mainTestcase != Replayer.getInstance().getTestcase())
			return;
		if (_debug_progress)
			Debug.log.out("WPEditor.aboutToStartReplay() -");
		_replayManager.aboutToStartReplay();
		_top.layout();
		clearComparison(); //clear comparisons/modifications
		if (SystemProperties.getInstance().showContentViewDuringReplay()) {
			try {
				IViewPart vpart = getSite().getWorkbenchWindow().getActivePage().findView("com.dalvinia.plugin.wpicore.playback.ReplayView");
				if (vpart == null ||
					!(vpart.getViewSite().getPage().isPartVisible(vpart))) { //isn't open
					getSite().getWorkbenchWindow().getActivePage().showView("com.dalvinia.plugin.wpicore.content.ContentView");
					IViewPart view = getSite().getWorkbenchWindow().getActivePage().findView(
							"com.dalvinia.plugin.wpicore.content.ContentView");
					if (view == null) {
						Debug.log.out("WPEditor.aboutToStartReplay() - unable to activate content view");
					}
				}
			} catch (PartInitException ex) {
				Debug.log.out("WPEditor.aboutToStartReplay() - unable to create content view");
			}
		}
	}

	/**
	 * Runs the page check on the UI thread while holding the main test case's modification lock.
	 * When called from the UI thread, as addItem does, SWT runs the runnable directly.
	 */
	public void checkPageCompleted(final Object object) {
		_body.getDisplay().syncExec(new Runnable() {
			public void run() {
				synchronized(_mainTestcase.getModificationLock()) {
					syncCheckPageCompleted(object);
				}
			}
		});
	}
	
	/**
	 * A page counts as completed when the displayed replay page at the same index has as many
	 * children as the main page. Example: main page 2 holds 5 transactions; when replay page 2
	 * reaches 5, _lastCompletedPage becomes 2 and that row is selected; at 4 nothing happens.
	 */
	private void syncCheckPageCompleted(Object object) {
		if(_mainTestcase != Replayer.getInstance().getTestcase())
			return;
		HTTPTestCase tc = _testcase_wrapper.getTestcase();
		int index = -1;
		if (object instanceof HttpTransaction) {
			index = tc.findContainingPageIndex((HttpTransaction) object);
		} else if (object instanceof WebPage) {
			index = tc.indexOf((WebPage) object);
		} else {
			Debug.log.out("WPEditor.checkPageCompleted() - invalid object");
			return;
		}
		if (_debug_progress)
			Debug.log.out("WPEditor.checkPageCompleted() - checking page at index: " + index);
		// Indexes outside either test case, including -1 from a failed lookup, are ignored.
		if (index < 0 || index >= tc.getCompositeSize() || index >= _mainTestcase.getCompositeSize())
			return;
		WebPage replay_page = (WebPage)tc.childAt(index);	
		WebPage main_page = (WebPage)_mainTestcase.childAt(index);		
		if(replay_page.getCompositeSize() != main_page.getCompositeSize())
			return;
		_lastCompletedPage = index;
		// In fast mode the completed index is only recorded; selection waits until replayStopped
		// sets _replayFinished.
		if(Replayer.getInstance().getFastMode() && !_replayFinished) { 
			return;
		}
		if(tc.getCompositeSize() == 0) { // testcase cleared/closed
			if (_debug_progress)
				Debug.log.out("   - empty testcase");
			return;
		}
		if (!(_contentProvider instanceof WPEditorContentProvider)) {
			Debug.log.out("WPEditor.pageCompleted() - complete received before elementsAdded");
			setupContentProvider();
		}
		// The editor is activated first so handleTableSelection below notifies listeners instead
		// of just activating.
		getSite().getWorkbenchWindow().getActivePage().activate(WPEditor.this);

		// This picks the top-level tree row that holds the replay page.
		WPEditorElement element = null;
		// Rows are matched to the replay page by identity; pages without a row stop the selection.
		TreeItem[] root_items = _viewer.getTree().getItems();
		for (int i = 0; i < root_items.length; i++) {
			WPEditorElement data = (WPEditorElement)root_items[i].getData();
			if (data != null && data.getPage() == replay_page) {
				element = data;
				break;
			}
		}
		if (element == null)
			return;
		if (_debug_table)
			Debug.log.out("WPEditor.pageCompleted() - selected: webpage "
					+ replay_page);
		_viewer.setSelection(new StructuredSelection(element), true);
		handleTableSelection();
	}
	
	public void replayPaused() {
	}

	public void pageCompleted(int total) {
	}

	public void isThinking(boolean isThinking) {
	}

	/**
	 * Runs for this editor's main test case only. It marks the replay finished, re-enables the
	 * combo and, if any page completed, re-checks the last page of the displayed test case so the
	 * final page is selected even in fast mode.
	 */
	public void replayStopped() {
		if (_mainTestcase != Replayer.getInstance().getTestcase())
			return;
		if (_debug_progress)
			Debug.log.out("WPEditor.replayStopped() -");
		_replayFinished = true;
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				_replayManager.setEnabled(true);
				_menuManager.resetMenu();
				if (_testcase_wrapper.hasTestcase()) {
					if (_lastCompletedPage != -1) {
						HTTPTestCase tc = _testcase_wrapper.getTestcase();
						int size = tc.getCompositeSize();
						// tc could be cleared by user
						if (size == 0)
							return;
						iComposite child = tc.childAt(size - 1);
						checkPageCompleted(child);
					}
					_totals.calculateAndDisplayTotals();
				}
			}
		});
	}

	/**
	 * syncExec blocks the replayer's thread until the editor has switched to the replay test case.
	 */
	public void replayStarted() {
		getSite().getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
				doReplayStarted();
			}
		});
	}		
		
	/**
	 * Switches the display to the replay test case the replayer is filling and makes the editor
	 * read-only. The placeholder provider is installed under that test case's modification lock;
	 * compositeEventOccurred creates the real provider when the first item arrives.
	 */
	private void doReplayStarted() {
		if (_mainTestcase != Replayer.getInstance().getTestcase())
			return;
		if (_debug_progress)
			Debug.log.out("WPEditor.replayStarted() -");
		_replayFinished = false;
		_replayManager.setEnabled(false);
		if(Replayer.getInstance().getTestcase() == _mainTestcase) {
			HTTPTestCase tc = Replayer.getInstance().getReplayTestcase();
			_testcase_wrapper.setTestcase(tc);
			_replay = _mainTestcase.getReplay(tc);
			updateModifiable(false);
			synchronized(tc.getModificationLock()) {
				_contentProvider = new BaseTreeProvider(
					TextFactory.getText("WPEditor.no_display"), 0);
				((WPEditorInput) getEditorInput()).setShowingTestcase(tc);
				if (_clipboard != null)
					_clipboard.setTestcase(tc);
				_totals.calculateAndDisplayTotals();
				if(_viewer != null)
					_viewer.setContentProvider(_contentProvider);
			}
		}
	}
		
	public void updateReplays() {
		if (_debug_progress)
			Debug.log.out("WPEditor.updateReplays() -");
		_replayManager.updateReplays();
	}

	/**
	 * After a replay is promoted the comparison is dropped, the combo reloaded and the table
	 * restored to the main test case before listeners are notified.
	 */
	public void testcasePromoted() {
		clearComparison();
		_replayManager.updateReplays();
		restoreTable(true); 
		updateSelection(); //show replay if it is, else show orig
	}

	/**
	 * If the deleted replay is displayed, the editor returns to the main test case and becomes
	 * modifiable; if it is only the comparison target, the comparison is cleared.
	 */
	public void replayDeleted(HTTPTestCase tc) {	
		if(showingReplay(tc)) {
			if(WPEditor.this._manager.isShowingDifference()) {
				clearComparison();
			}
			_testcase_wrapper.setTestcase(_mainTestcase);
			_replay = null;
			updateSelection(); 
			updateModifiable(true);
		} else if(WPEditor.this._totals.isComparing(tc)) {
			clearComparison();
		}
	}

	/**
	 * Identity check against the displayed test case, so it is also true for the main test case
	 * while that is shown.
	 */
	public boolean showingReplay(HTTPTestCase tc) {		
		return (_testcase_wrapper.getTestcase() == tc); 
	}

	/**
	 * Sets the name of the editor to the new name.
	 * 
	 * @param name the new name of the testcase
	 */
	private void setTextFields(String name) {
		setPartName(name);
		setTitleToolTip(name);
		_title = name;		
	}

	/**
	 * Keeps the input, the tab text and tooltip, and the replay combo in step with the new name.
	 */
	public void setTestcaseName(String name) {
		if (_debug_progress)
			Debug.log.out("WPEditor.setTestcaseName(String) - " + name);
		((WPEditorInput) getEditorInput()).setTestcaseName(name);
		setTextFields(name);
		_replayManager.setTestcaseName(name);
	}
	
	public Image getTitleImage() {
		return _titleImage;
	}

	/*
	 * Additional methods for interior classes
	 */
	
	public WPEditorTableManager getTableManager() {
		return _manager;
	}

	/**
	 * Recreates a viewer on the current tree when the field has been cleared, as dispose does.
	 */
	public TreeViewer getViewer() {
		if (_viewer == null) {
			Debug.log.out("WPEditor.getViewer() - null viewer");
			_viewer = new TreeViewer(_tree);
		}
		return _viewer;
	}

	public WPEditorLabelProvider getLabelProvider() {
		return _labelProvider;
	}

	public IContentProvider getProvider() {
		return _contentProvider;
	}

	/*
	 * Additional methods
	 */
	public void showComparisonList() {
		_menuManager.showComparisonList();
	}
	
	/**
	 * Stores the comparison test case in the input so later reloads (setData,
	 * showReplayAndComparison) can restore it, then updates totals and columns; updateComparison
	 * reads that stored value.
	 */
	public void showComparison(HTTPTestCase tc) {
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_COMPARE);
		_totals.showComparison(tc);
		((WPEditorInput) getEditorInput()).setComparisonTestcase(tc);
		_manager.showComparison(tc);
		updateComparison();
	}
	
	public void setColumns(int[] columnsShown, int[] columnsOrder) {
		_manager.setColumns(columnsShown, columnsOrder);
	}
	
	public boolean isShowingColumn(int column) {
		return _manager.isShowingColumn(column);
	}
	
	/**
	 * Nothing to update without a stored comparison; otherwise the totals are recomputed against
	 * the real content provider, which must be installed.
	 */
	private void updateComparison() {
		HTTPTestCase tc =
			((WPEditorInput) getEditorInput()).getComparisonTestcase();
		if(tc == null)
			return;
		_totals.updateComparison(tc, (WPEditorContentProvider)_contentProvider);
		_menuManager.resetMenu();
	}
	
	public void removeComparison() {
		_totals.removeComparison();
	}
	
	/**
	 * Removes comparison columns and totals and clears the input's stored comparison so reloads do
	 * not bring it back.
	 */
	public void clearComparison() {
		_manager.removeComparison();
		_totals.clearComparison();
		((WPEditorInput) getEditorInput()).setComparisonTestcase(null);
	}
	
	/**
	 * Toggles the difference display and saves the table manager's percentage mode into the input
	 * so reloads reapply it.
	 */
	public void toggleDifference(boolean showing) {
		_manager.toggleDifference();
		_menuManager.toggleDifference(showing);
		((WPEditorInput) getEditorInput()).setPercentage(
			getTableManager().isPercentage());
		updateComparison();
	}
	
	/**
	 * PERC_DEFAULT takes the plugin preference global_comparison_setting, PERC_ON turns
	 * percentages on and any other value turns them off; the argument must not be null. Setting
	 * the active editor on the action bar contributor lets contributed actions follow this editor.
	 */
	public void setShowingPercentage(Integer show) {
		boolean showing = false;
		if (show.equals(WPEditorConstants.PERC_DEFAULT)) {
			showing =
				WpiCore.getDefault().getPluginPreferences().getBoolean(
					"global_comparison_setting");
		} else if (show.equals(WPEditorConstants.PERC_ON)) {
			showing = true;
		} else {
			showing = false;
		}
		_manager.setPercentage(showing);
		((IEditorSite)getSite()).getActionBarContributor().setActiveEditor(this);
		_menuManager.setPercent(showing);
	}
	
	public boolean getShowingPercentage() {
		return _manager.isPercentage();
	}

	/*
	 * OpenRepositoryListener interface
	 */
	public void repositoryOpened(Repository repo) {
		if (_debug_progress)
			Debug.log.out("WPEditor.repositoryOpened()");
		if(_testcase_wrapper.hasTestcase()) { // opened with testcase already
			if(_debug_progress)
				Debug.log.out("WPEditor.repositoryOpened() - testcase already opened, exiting");
			return;
		}
			
		if (repo.getFilePath().equals(
			((WPEditorInput) getEditorInput()).getRepoName())) {
				if(_debug_progress)
					Debug.log.out("WPEditor.repositoryOpened() - processing repository");
				boolean found = false;
				Iterator i = repo.getTestcaseList().iterator();
				while (i.hasNext()) {
					HTTPTestCase tc = (HTTPTestCase) i.next();
					if (tc.getName().equals(
						((WPEditorInput) getEditorInput()).getTcName())) {
						((WPEditorInput) getEditorInput()).setData(
							tc, repo);
						setData();
						setupReplays();
						found = true;
						showReplayAndComparison();
						updateModifiable(_testcase_wrapper.getTestcase() == _mainTestcase);
						break;
					}
				}
				if (!found) {
					getSite().getShell().getDisplay().asyncExec(new Runnable() {
						public void run() {
							closeOnError(false);
						}
					});
				}
		}
	}
	
	/**
	 * Opening failed outright, so the delayed close with a message is used.
	 */
	public void repositoryOpenFailed(String path, int reason) {
		if (_debug_progress)
			Debug.log.out("WPEditor.repositoryOpenFailed()");
		closeOnError(true);
	}

	/*
	 * ISelectionListener interface
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if(selection == null) {
			return;
		}
		if(selection instanceof TransactionModified) {
			TransactionModified txn_mod = (TransactionModified)selection;
			if(txn_mod._repository == _repository && txn_mod._testcase == _testcase_wrapper.getTestcase()) {
				if (_debug_progress)
					Debug.log.out("WPEditor.selectionChanged - " + ((TransactionModified)selection)._transaction.getTitle());
				TreeItem[] items = _tree.getItems();
				for(int i=0;i<items.length;i++) {
					WebPageElement element = (WebPageElement)items[i].getData();
					WebPage page = element.getPage();
					if (page.getCompositeSize() == 1
						&& page.getTransaction(0) == txn_mod._transaction
						&& _contentProvider instanceof WPEditorContentProvider) {
						((WPEditorContentProvider) _contentProvider).updateEditorItem(element, 0, txn_mod._transaction);
					}
					Object[] kids = element.getChildren();
					for(int j=0;j<kids.length;j++) {
						WPEditorElement item = (WPEditorElement)kids[j];
						if(item.getTransaction().equals(txn_mod._transaction)) {
							if(_contentProvider instanceof WPEditorContentProvider) {
								((WPEditorContentProvider)_contentProvider).updateEditorItem(element, j, txn_mod._transaction);
							}
						}
					}
				}
			}
		}
		else if(selection instanceof WebPageModified) {
			// A WebPageModified refreshes the matching page row and the child row holding the
			// page's main transaction, then stops scanning.
			WebPageModified web_mod = (WebPageModified)selection;
			if (_debug_progress)
				Debug.log.out("WPEditor.selectionChanged - " + web_mod._page.getURL());
			if(web_mod._repository == _repository && web_mod._testcase == _testcase_wrapper.getTestcase()) {

				TreeItem[] items = _tree.getItems();
				for(int i=0;i<items.length;i++) {
					WebPageElement element = (WebPageElement)items[i].getData();
					WebPage temp = element.getPage();
					if (temp == web_mod._page) {
						WebPage page = web_mod._page;
						if (_contentProvider instanceof WPEditorContentProvider) {
							((WPEditorContentProvider) _contentProvider).updateEditorItem(element, web_mod._page);						
							HttpTransaction txn =
								page.getTransaction(
									page.findPageTransaction());
							Object[] kids = element.getChildren();
							for (int j = 0; j < kids.length; j++) {
								WPEditorElement item = (WPEditorElement) kids[j];
								if (item.getTransaction()
									.equals(txn)) {
										((WPEditorContentProvider) _contentProvider).updateEditorItem(element,j,txn);
								}
							}
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Example: main test case "login" showing replay "login-2" gives "WPEditor: login - viewing:
	 * login-2".
	 */
	public String toString() {
		String result = "WPEditor: ";
		if(_mainTestcase != null)
			result += _mainTestcase.getName();
		if(_testcase_wrapper.hasTestcase() && (_testcase_wrapper.getTestcase() != _mainTestcase))
			result += " - viewing: " + _testcase_wrapper.getTestcase().getName();
		return result;
	}

	/**
	 * Tells the clipboard which page or transaction is selected; other selection types are
	 * ignored.
	 */
	public void select(ISelection selection) {
		if(selection instanceof WebPageSelection) {
			_clipboard.select(((WebPageSelection) selection)._webpage);
		} else if(selection instanceof TransactionSelection) { 
			_clipboard.select(((TransactionSelection) selection)._transaction);
		}
	}
	
	/**
	 * Each edit action re-checks its own can* guard and logs when called while it should be
	 * disabled; after the clipboard operation, handleTableSelection refreshes menus and listeners.
	 */
	public void copySelection() {
		if (!canCopy()) {
			Debug.log.out("WPEditor.copySelection() - action should be disabled");
			return;
		}
		Object object = findEditObject();
		if (object != null) {
			_clipboard.copy(object);
			handleTableSelection();
		}

	}
	
	/**
	 * Copies text to the system clipboard, not the editor's WPEditorClipboard: a page's URL, or a
	 * transaction's full request URL built with its secure flag. The SWT Clipboard holds native
	 * resources, so it is disposed in finally.
	 */
	public void copyUrl() {
		if (!canCopy()) {
			Debug.log.out("WPEditor.copySelection() - action should be disabled");
			return;
		}
		Object object = findEditObject();
		if (object != null) {
			String urlToCopy = null;
			if (object instanceof WebPage)
				urlToCopy = ((WebPage) object).getURL();
			else if (object instanceof HttpTransaction) {
				HttpTransaction txn = (HttpTransaction) object;
				urlToCopy = txn.getRequest().getFullURL(txn.isSecure());
			}
			
			if (urlToCopy != null) {
				Clipboard clipboard = new Clipboard(getEditorSite().getShell().getDisplay());
				try {
					TextTransfer textTransfer = TextTransfer.getInstance();
					Object[] data =	new Object[] {urlToCopy};
					Transfer[] transfers = new Transfer[] {textTransfer};
					clipboard.setContents(data, transfers);
				} finally {
					clipboard.dispose();
				}
			}

			handleTableSelection();
		}
	}

	public void cutSelection() {
		if (!canCut()) {
			Debug.log.out("WPEditor.cutSelection() - action should be disabled");
			return;
		}
		Object object = findEditObject();
		if (object != null) {
			_clipboard.cut(object);
			handleTableSelection();
		}
	}
	
	/**
	 * Returns the model object behind the first selected row: the WebPage of a page row or the
	 * transaction of a transaction row; null for no selection or other rows.
	 */
	private Object findEditObject() {
		TreeItem[] selection = _viewer.getTree().getSelection();
		if (selection.length > 0) {
			TreeItem item = selection[0];
			if (item.getData() != null) {
				if (item.getData() instanceof WebPageElement) {
					WebPageElement data = (WebPageElement) item.getData();
					if (_debug_selection)
						Debug.log.out("   " + data.getPage());
					return data.getPage();
				} else if (item.getData() instanceof TransactionElement) {
					TransactionElement data =
						(TransactionElement) item.getData();
					if (_debug_selection)
						Debug.log.out("   "+ data.getTransaction());
					return data.getTransaction();
				}
			}
		}
		return null;
	}
	
	/**
	 * Opens the edit dialog for the selected page or transaction with the test case carried by the
	 * selection, which may be the replay. After open() returns, the provider is reloaded and
	 * totals recomputed; other selections return early.
	 */
	public void edit() {
		ISelection selection = getSelection();
		if(selection instanceof WebPageSelection) {
			new EditWebPageDialog(getSite().getShell(), ((WebPageSelection)selection)._testcase, 
				((WebPageSelection)selection)._webpage).open();			
		} else if(selection instanceof TransactionSelection) { 
			new EditTransactionDialog(getSite().getShell(), ((TransactionSelection)selection)._testcase, 
				((TransactionSelection)selection)._transaction).open();
		} else {
			return;
		}	
		testcaseModified(_testcase_wrapper.getTestcase()); // notify everyone else
		_totals.calculateAndDisplayTotals();
	}

	public void undo() {
		if (!canUndo()) {
			Debug.log.out("WPEditor.undo() - action should be disabled");
			return;
		}
		_clipboard.undo();
		handleTableSelection();
	}
	
	/**
	 * With no row selected the clipboard validates its content and pastes on its own target;
	 * otherwise it pastes relative to the selected page or transaction.
	 */
	public void paste() {
		if (!canPaste()) {
			Debug.log.out("WPEditor.paste() - action should be disabled");
			return;
		}
		Object object = findEditObject();
		if (object == null) {
			try {
				_clipboard.validateAndPaste();
			} catch (Exception ex) {
				Debug.log.out("WPEditor.paste() - unable to set up clipboard", ex);
			}
		} else {
			_clipboard.paste(object);
		}
		handleTableSelection();
	}
	
	public void redo() {
		if (!canRedo()) {
			Debug.log.out("WPEditor.redo() - action should be disabled");
			return;
		}
		_clipboard.redo();
		handleTableSelection();
	}
		
	/**
	 * Requires a clipboard and a modifiable editor. The query runs on the UI thread through
	 * syncExec, which blocks until it finishes, so rc holds its result when read; the monitor
	 * keeps concurrent queries from sharing rc.
	 */
	public boolean canUndo() {
		synchronized(this) {
			final IWorkbench wb = PlatformUI.getWorkbench();
			if (_clipboard == null || !_isModifiable) {
				return false;
			}
			if(wb == null || wb.getActiveWorkbenchWindow() == null ||
				wb.getActiveWorkbenchWindow().getShell() == null ||
				wb.getActiveWorkbenchWindow().getShell().getDisplay() == null) {
				return false;
			}
			wb
				.getActiveWorkbenchWindow()
				.getShell()
				.getDisplay()
				.syncExec(new Runnable() {
				public void run() {
					rc = _clipboard.canUndo();
				}
			});
			return rc;
		}
	}

	public boolean canRedo() {
		synchronized(this){
			if (_clipboard == null || !_isModifiable) {
				return false;
			}
			final IWorkbench wb = PlatformUI.getWorkbench();
			if(wb == null || wb.getActiveWorkbenchWindow() == null  ||
				wb.getActiveWorkbenchWindow().getShell() == null ||
				wb.getActiveWorkbenchWindow().getShell().getDisplay() == null) {
				return false;
			}
			wb
				.getActiveWorkbenchWindow()
				.getShell()
				.getDisplay()
				.syncExec(new Runnable() {
				public void run() {
					rc = _clipboard.canRedo();
				}
			});
			return rc;
		}
	}

	public boolean canCut() {
		synchronized(this) {
			if (_clipboard == null || !_isModifiable) {
				return false;
			}
			return checkCCPSelection();
		}
	}
	
	/**
	 * Copying does not change the test case, so unlike cut it is allowed while the editor is
	 * read-only.
	 */
	public boolean canCopy() {
		synchronized(this) {
			if (_clipboard == null) {
				return false;
			}
			return checkCCPSelection();
		}
	}
	
	/**
	 * True only when the first selected row is a page or a transaction; any missing link in the
	 * workbench, window, shell or display chain gives false.
	 */
	public boolean checkCCPSelection() {
		final IWorkbench wb = PlatformUI.getWorkbench();
		if(wb == null || wb.getActiveWorkbenchWindow() == null  ||
			wb.getActiveWorkbenchWindow().getShell() == null ||
			wb.getActiveWorkbenchWindow().getShell().getDisplay() == null) {
			return false;
		}
		wb
			.getActiveWorkbenchWindow()
			.getShell()
			.getDisplay()
			.syncExec(new Runnable() {
			public void run() {
				TreeItem[] selection = _viewer.getTree().getSelection();
				if (selection.length > 0  ) {
					TreeItem item = selection[0];
					if(item.getData() != null) {
						if(item.getData() instanceof WebPageElement ||
								item.getData() instanceof TransactionElement) {
							rc = true;
							return;
						}
					}
				}
				rc = false;
			}
		});
		return rc;
	}
	
	/**
	 * Without a clipboard, pasting is allowed when the command layer holds a transaction, page or
	 * composite wrapper, looked up by class name; otherwise the clipboard decides.
	 */
	public boolean canPaste() {
		synchronized(this) {
			if (!_isModifiable) {
				return false;
			}
			final IWorkbench wb = PlatformUI.getWorkbench();
			if(wb == null || wb.getActiveWorkbenchWindow() == null  ||
				wb.getActiveWorkbenchWindow().getShell() == null ||
				wb.getActiveWorkbenchWindow().getShell().getDisplay() == null) {
				return false;
			}
			wb
				.getActiveWorkbenchWindow()
				.getShell()
				.getDisplay()
				.syncExec(new Runnable() {
				public void run() {
					if(_clipboard == null) {
						try {
							rc = (Command.canPaste(Class.forName("com.dalvinia.net.http.HttpTransaction"))||
								Command.canPaste(Class.forName("com.aldelix.net.WebPage"))||
								Command.canPaste(Class.forName("com.aldelix.model.CompositeWrapper")));
						} catch (ClassNotFoundException ex) {
							rc = false;
						}
					} else {
						rc = (_clipboard.canPaste());
					}
				}
			});
			return rc;
		}
	}

	/**
	 * True only when getSelection, run on the UI thread, yields a WebPageSelection.
	 */
	public boolean canEdit() {
		if (!_isModifiable) {
			return false;
		}
		synchronized(this) {
			final IWorkbench wb = PlatformUI.getWorkbench();
			if(wb == null || wb.getActiveWorkbenchWindow() == null  ||
				wb.getActiveWorkbenchWindow().getShell() == null ||
				wb.getActiveWorkbenchWindow().getShell().getDisplay() == null) {
				return false;
			}
			wb
				.getActiveWorkbenchWindow()
				.getShell()
				.getDisplay()
				.syncExec(new Runnable() {
				public void run() {
					if (_viewer == null
						|| _viewer.getTree() == null) {
						rc = false;
					} else {
						if (getSelection() instanceof WebPageSelection) {
							rc = true;
							return;
						}
						rc = false;
					}
				}
			});
			return rc;
		}
	}
	
	public Action getAction(String actionId) {
		return _menuManager.getAction(actionId);
	}
	
	public boolean exportRequest() {
		return _exportRequest;
	}
	
	public boolean importNewPage() {
		return _importNewPage;
	}
	
	public boolean isEditable() {
		return _editable;
	}
	
	public boolean isSorted() {
		return _isSorted;
	}
	
	public boolean isShowingReplay() {
		return (_replay != null);
	}
	
	public HTTPTestCaseReplay getReplay() {
		return _replay;
	}

	public boolean isShowingComparison() {
		HTTPTestCase testcase = ((WPEditorInput) getEditorInput())
			.getComparisonTestcase();
		return (testcase != null);
	}
	
	public void setSorted(boolean isSorted) {
		_isSorted = isSorted;
	}
	
	/**
	 * Requires a loaded main test case.
	 */
	public int getNumberReplays() {
		return _mainTestcase.getNumberReplays();
	}
	
	/**
	 * Clears the replay list of the displayed test case. If that test case is not the main one,
	 * the editor returns to the main test case and becomes modifiable; any difference view is
	 * cleared and the combo reloaded.
	 */
	public void removeReplays() {
		final HTTPTestCase testcase = _testcase_wrapper.getTestcase();
		testcase.getReplays().clear();
		if (testcase != _mainTestcase) {
			if (WPEditor.this._manager.isShowingDifference()) {
				clearComparison();
			}
			_testcase_wrapper.setTestcase(_mainTestcase);
			_replay = null;
			updateModifiable(true);
			updateSelection();
		} else {
			if (WPEditor.this._manager.isShowingDifference()) {
				clearComparison();
			}
		}
		updateReplays();
	}
	
	/**
	 * After a reset, the clipboard and menu items are refreshed from the current selection only
	 * when the manager reports a valid cut/copy/paste menu.
	 */
	public void markMenusDirty() {
		_menuManager.resetMenu();
		if(_menuManager.validCCPMenu()) {
			ISelection sel = getSelection();
			select(sel);
			_menuManager.updateMenuItems(sel);
		}
	}

	/** 
	 * implementation of iHTTPRecorderListener interface
	 *  
	 * 
	 * @param txn the transaction
	 */
	public void finishedCommand(HttpTransaction txn) {}

	public void finishedWebPage(WebPage page) {}

	public void started() {}

	/**
	 * compareAndSet makes only the first stop after recording began act; later calls return at
	 * once. The provider update runs asynchronously and is skipped if the editor has been disposed
	 * by then.
	 */
	public void stopped() {
		if(!_recording.compareAndSet(true, false))
			return;
		if (_contentProvider instanceof WPEditorContentProvider) {
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if(isDisposed())
						return;
					((WPEditorContentProvider) _contentProvider).setRecording(
						false);
					_totals.updateCalculation();
				}
			});
		}
	}

	/*
	 * Returns whether the editor contents can be modified, as determined by
	 * updateModifiable from the repository access and the testcase shown.
	 */
	public boolean isModifiable() {
		return _isModifiable;
	}
	
	/**
	 * A repository that is not write-enabled forces read-only whatever is requested. Example:
	 * replaySelected(main, null) on a read-only repository still gives false and the read-only
	 * icon.
	 */
	private void updateModifiable(boolean modifiable) {
		if(_repository != null && !_repository.isWriteEnabled())
			modifiable = false;
		_isModifiable = modifiable;
		if(_isModifiable) {
			_titleImage = WPImageCache.getInstance().getImage("testcase.gif");
			setTitleImage(_titleImage);
		} else {
			_titleImage = WPImageCache.getInstance().getImage("testcase-readonly.gif");
			setTitleImage(_titleImage);
		}
		_menuManager.updateMenuItems(getSelection());
	}
	
	public boolean getShowIntercepts() {
		return _showIntercepts;
	}
	
	/**
	 * The property is saved even when the value is unchanged; the viewer refresh and input update
	 * happen only on a change.
	 */
	public void setShowIntercepts(final boolean showIntercepts) {
		SystemProperties.getInstance().setShowInterceptsInEditor(showIntercepts);
		if(showIntercepts == _showIntercepts)
			return;
		_showIntercepts = showIntercepts;
		_viewer.refresh();
		IEditorInput input = getEditorInput();
		if (input instanceof WPEditorInput) {
			((WPEditorInput) input).setShowIntercepts(showIntercepts);
		}
	}
	
	/**
	 * Holds the displayed test case and keeps the editor registered as composite listener on it
	 * and every descendant, so events from any page or transaction arrive. Setting the same test
	 * case again does nothing; setting another unregisters the whole old tree before registering
	 * the new one.
	 */
	private final class TestcaseWrapper implements iCompositeListener {

		TestcaseWrapper(){}
		
		public HTTPTestCase getTestcase() {
			return _testcase;
		}
		
		public void setTestcase(HTTPTestCase tc) {
			if(_testcase == tc)
				return;
			if(_testcase != null)
				stopListeningTo(_testcase);
			_testcase = tc;
			if(_testcase != null) {
				listenTo(_testcase);
			}
		}
		
		public boolean hasTestcase() {
			return _testcase != null;
		}
		
		/**
		 * Recurses through getChildren, which may be null for leaves.
		 */
		private void listenTo(iComposite comp) {
			comp.addCompositeListener(this);
			Enumeration children = comp.getChildren();
			if(children != null) {
				while(children.hasMoreElements()) {
					listenTo((iComposite)children.nextElement());
				}
			}	
		}
		
		private void stopListeningTo(iComposite comp) {
			comp.removeCompositeListener(this);
			Enumeration children = comp.getChildren();
			if(children != null) {
				while(children.hasMoreElements()) {
					stopListeningTo((iComposite)children.nextElement());
				}
			}	
		}

		/**
		 * Registers on the new subtree before the provider shows it. An added page, or the object
		 * inside a CompositeWrapper, triggers the completion check that selects replayed pages.
		 */
		void addItem(iComposite item) {
			listenTo(item);
			((WPEditorContentProvider)_contentProvider).addItem(item);
			if(item instanceof CompositeWrapper) {
				checkPageCompleted(((CompositeWrapper)item).getWrappedObject());
			} else if(item instanceof WebPage) {
				checkPageCompleted(item);
			}
		}
		
		/**
		 * Unregisters the removed subtree so it sends no further events, then removes it from the
		 * provider relative to its source.
		 */
		void removeItem(iComposite item, iComposite source) {
			stopListeningTo(item);
			((WPEditorContentProvider)_contentProvider).removeItem(item, source);
		}
	
		/**
		 * Called when the displayed testcase or one of its children changes.
		 * Updates the content provider for the changed element, then the totals.
		 */
		public void compositeEventOccurred(final CompositeEvent event) {
			if (_debug_table)
				Debug.log.out("WPEditor.compositeEventOccurred(event) - "+event.getEventType());
			if(_body.isDisposed()) {
				return;
			}
			_body.getDisplay().syncExec(new Runnable() {
				public void run() {
					if(!(_contentProvider instanceof WPEditorContentProvider)) { // called before arrived
						setupContentProvider();
						_menuManager.resetMenu();
					}
					final iComposite target = event.getTarget(); 	

					// Event type 0 is handled as a removal followed by an add of the same target,
					// 1 as an add and 2 as a removal; other types only recompute totals and size.
					switch(event.getEventType()) {	
						case 0 : {
							removeItem(target, (iComposite) event.getSource());
							addItem(target);
							break;
						}
						case 1 : {
							addItem(target);
							break;
						}
						case 2 : {
							removeItem(target, (iComposite) event.getSource());
							break;
						}
					}
					_totals.calculateAndDisplayTotals();
					checkSize();
				}
			});
		}
		
		/**
		 * Null means no test case is displayed, which several callers treat as closed or not yet
		 * loaded.
		 */
		private HTTPTestCase _testcase = null;
	}
}
