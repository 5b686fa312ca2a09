/*
 * Finds, opens, activates, refreshes and closes Eclipse editors for items stored in repositories:
 * test cases, datasets, load profiles, load test results and reports. Most open methods scan the
 * editor references on every page of the active window. They match an editor by its input's
 * repository file path plus an item name, or by object identity. A match is brought forward
 * through setActivePage; otherwise a new editor is opened on the active page under a fixed editor
 * id. setWorkbench must be called before the methods that read _workbench, while
 * findEditorFromSelection and showTxnInTestcaseEditor get the workbench from PlatformUI.
 * initRepositoryListener separately hooks the repository list so editors tied to a removed
 * repository are closed.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.ProfileTest;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.editor.WPEditorInput;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorInput;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInput;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditorInput;
import com.dalvinia.plugin.wpicore.selections.DatasetSelection;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.welcome.WPWelcomeInput;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.async.AsyncProxy;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * A single shared object holds the workbench reference; the open, update and close methods keep no
 * other state between calls.
 */
public class EditorManager
{
    /**
     * Created lazily by getInstance; there is no other assignment.
     */
    static private EditorManager _instance = null;
    /**
     * Set only through setWorkbench; every method that reads it dereferences it at once, so it
     * must be set before those calls.
     */
    private IWorkbench _workbench;
    /**
     * Read once when the class loads, from the debug property keyed "EditorManager.progress"; it
     * only gates the progress log lines in the find methods.
     */
    static public boolean _debug_progress =
        DebugProperties.getDebugState("EditorManager.progress");

    /**
     * Creates the instance on the first call and hands back the same object on every later call.
     */
    public static EditorManager getInstance() {
        if (_instance == null)
            _instance = new EditorManager();

        return _instance;
    }

    /**
     * Supplies the workbench whose active window the open and update methods search.
     */
    public void setWorkbench(IWorkbench workbench)
    {
        _workbench = workbench;
    }

    /**
     * Static and independent of the singleton's state: the workbench is passed in and captured by
     * both anonymous listeners below.
     */
    public static void initRepositoryListener(final IWorkbench workbench)
    {
        // Only the single and bulk removal callbacks act; the error, retain, clear, replace and
        // add callbacks are empty, so those changes never touch editors.
        final ListObserver listener = new ListObserver() {
                public void error(List list, String msg, int code)
                { }
                public void elementRemoved(List list, Object object, int idx)
                {
                    // The removed element is cast to Repository, so the observed list must hold
                    // only Repository objects or the cast throws ClassCastException.
                    lookForDirtyEditors((Repository)object);
                }
                public void elementsRetained(List list, Collection retained)
                { }
                public void elementsRemoved(List list)
                { }
                // Bulk removal runs the same editor sweep once per removed repository; removing
                // three repositories walks all windows three times.
                public void elementsRemoved(List list, Collection removed)
                {
                    Iterator itr = removed.iterator();
                    while (itr.hasNext())
                        lookForDirtyEditors((Repository)(itr.next()));
                }
                public void elementReplaced(List list, int idx)
                { }
                public void elementsAdded(List list, int idxLo, int idxHi)
                { }
                // Unlike the open methods, this sweep covers every page of every workbench window,
                // not just the active one.
                private void lookForDirtyEditors(Repository repository)
                {
                    IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
                    int nWindows = windows.length;
                    for (int i = 0; i<nWindows; i++) {
                        IWorkbenchPage[] pages = windows[i].getPages();
                        for (IWorkbenchPage page : pages) {
                            // Matching references are gathered first and closed in one
                            // closeEditors call per page once the scan of that page's reference
                            // array has finished.
                            Collection<IEditorReference> closeEdrs =
                                new LinkedList<IEditorReference>();

                            // The array is fetched before any closing happens, so closing editors
                            // later does not disturb this loop.
                            IEditorReference[] editorReferences = page.getEditorReferences();
                            for (IEditorReference er : editorReferences) {
                                try {
                                    // Reading the input can throw PartInitException for an editor
                                    // whose input cannot be restored; such a reference is skipped
                                    // rather than aborting the sweep.
                                    IEditorInput input = er.getEditorInput();
                                    // Only inputs implementing IRepositoryElementEditorInput carry
                                    // a repository name, so editors with any other input stay
                                    // open.
                                    if (input instanceof IRepositoryElementEditorInput) {
                                        IRepositoryElementEditorInput ei = (IRepositoryElementEditorInput)input;
                                        // An editor belongs to the removed repository when its
                                        // input's repository name equals that repository's file
                                        // path.
                                        if (repository.getFilePath().equals(ei.getRepositoryName())) {
                                            closeEdrs.add(er);
                                        }
                                    }

                                } catch (PartInitException e) {
                                    continue;
                                }
                            }

                            // The false argument closes without saving, so unsaved changes in
                            // those editors are dropped with no prompt.
                            if (!closeEdrs.isEmpty())
                                page.closeEditors(closeEdrs.toArray(
                                                      new IEditorReference[closeEdrs.size()]), false);
                        }
                    }
                }
            };

        // asynchronous proxy listening for repository removals; it is
        // removed from the repository list again when the workbench shuts down.


        ListObserver asyncrepolistener = AsyncProxy.createAsyncProxy(workbench.getDisplay(),
                                                                     listener,ListObserver.class);
        // preShutdown returns true and never vetoes shutdown; the observer is detached only in
        // postShutdown.
        workbench.addWorkbenchListener(new IWorkbenchListener() {
                public boolean preShutdown(IWorkbench workbench, boolean forced)
                { return true; }
                public void postShutdown(IWorkbench workbench)
                {
                    // Removes the same proxy object that was added, which is why the proxy is held
                    // in a local variable captured by this listener.
                    RepositoryManager.getInstance().getRepositoryList().removeObserver(asyncrepolistener);
                } });
        // Registered on the list owned by the RepositoryManager singleton; removal events reach
        // the listener above only through the proxy built on the workbench display.
        RepositoryManager.getInstance().getRepositoryList().addObserver(asyncrepolistener);
    }

    /**
     * Searches the active window for an editor whose input is a WPWelcomeInput. With activate
     * true, the first match is restored, activated, focused and returned at once. With activate
     * false, the loop keeps going and editor ends up holding the part of the last match, which
     * getEditor(false) may leave null for an editor that has not been restored.
     */
    public IEditorPart openWPWelcomeEditor(boolean activate) throws PartInitException
    {
        IEditorPart editor = null;
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                if (editorReferences[j].getEditorInput() instanceof WPWelcomeInput) {
                    editor = editorReferences[j].getEditor(activate);
                    if (activate) {
                        activateEditorPart(window, editor);
                        return editor;
                    }
                }
            }
        }
        // Reached when no welcome editor was found, or when the found part was not restored; a new
        // WPWelcomeInput is opened under the welcome editor id.
        if (editor == null) {
            IEditorInput input = new WPWelcomeInput();
            // Without an active page nothing is opened and only a debug line is written.
            if (window.getActivePage() != null) {
                window.getActivePage().openEditor(input,
                                                  "com.dalvinia.plugin.wpicore.welcome.WPWelcomeEditor");
            }
            else
                Debug.log.out("EditorManager.openWPWelcomeEditor() - no active workbench page");
        }
        return editor;
    }

    /**
     * Looks the test case up by name in the repository and delegates to the overload below.
     */
    public WPEditor openWPEditor(Repository repository, String name)
        throws PartInitException
    {
        return openWPEditor(repository, repository.getTestCase(name));
    }

    /**
     * Returns an existing test case editor from the active window when one matches, otherwise
     * opens a new one.
     */
    public WPEditor openWPEditor(Repository repository, HTTPTestCase testcase)
        throws PartInitException
    {
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            // The first pass calls getEditor(true) on every reference, restoring every editor on
            // the page. This is done so the second pass, which uses getEditor(false), sees real
            // parts instead of null for editors not yet restored.
            for (int j = 0; j<editorReferences.length; j++) {
                editorReferences[j].getEditor(true);
            }
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(false);
                if (editor instanceof WPEditor) {
                    // The cast relies on every WPEditor carrying a WPEditorInput.
                    WPEditorInput editorInput = (WPEditorInput) editor.getEditorInput();
                    // An editor matches when both its repository name equals the repository's file
                    // path and its test case name equals the test case's name.
                    if (editorInput.getRepoName().equals(repository.getFilePath()) &&
                        editorInput.getTcName().equals(testcase.getName())) {
                        // Switches the window to the page holding the match before activating it
                        // there.
                        setActivePage(window, pages[i], editor);
                        return (WPEditor) editor;
                    }
                }
            }
        }
        // No page of the active window had a match, so a fresh editor is opened on the active
        // page.
        return openNewWPEditor(window, testcase, repository);
    }

    /**
     * Opens a test case editor on the window's active page with a new WPEditorInput built from the
     * test case and repository. The final true argument activates the editor.
     */
    public WPEditor openNewWPEditor(IWorkbenchWindow window,
                                    HTTPTestCase testcase,
                                    Repository repository)
        throws PartInitException
    {
        IEditorPart editor =
            window.getActivePage().openEditor(new WPEditorInput(testcase, repository),
                                              "com.dalvinia.plugin.wpicore.editor.WPEditor",true);
        // A null part from openEditor is passed back as null; any other part is cast to WPEditor.
        if (editor != null) {
            return (WPEditor) editor;
        }
        else
            return null;
    }


    /**
     * Single-pass search that restores each editor with getEditor(true) while testing it. A report
     * editor matches on repository file path and test result name.
     */
    public void openLoadTestReportEditor(Repository repository,
                                         LoadtestResult testResult)
        throws PartInitException
    {
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof LoadTestReportEditor) {
                    LoadTestReportEditorInput editorInput =
                        (LoadTestReportEditorInput) editor.getEditorInput();
                    if (editorInput.getRepositoryName().equals(repository.getFilePath()) &&
                        editorInput.getTestResultName().equals(testResult.getName())) {
                        setActivePage(window, pages[i], editor);
                        return;
                    }
                }
            }
        }
        // The new input is built from names only, the repository's file path and the result's
        // name, not from the objects themselves.
        window.getActivePage().openEditor(new LoadTestReportEditorInput(repository.getFilePath(),
                                                                        testResult.getName()),
                                          "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor");

    }


    /**
     * Finds a configuration editor for the load profile by repository file path and profile name,
     * activating it or else opening a new one on the active page.
     */
    public void openLoadtestConfigEditor(boolean activate, Repository repository,
                                         LoadProfile loadtest)
        throws PartInitException
    {
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof LoadtestConfigEditor) {
                    LoadtestConfigEditorInput editorInput =
                        (LoadtestConfigEditorInput) editor.getEditorInput();
                    if (editorInput.getRepositoryName().equals(repository.getFilePath()) &&
                        editorInput.getLoadtestName().equals(loadtest.getName())) {
                        setActivePage(window, pages[i], editor);
                        return;
                    }
                }
            }
        }
        window.getActivePage().openEditor(new LoadtestConfigEditorInput(repository.getFilePath(),
                                                                       loadtest.getName()),
                                          "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor");

    }

    /**
     * Uses the same two-pass restore-then-inspect search as openWPEditor, matching on repository
     * file path and test result name.
     */
    public void openLoadtestResultsEditor(Repository repository,
                                          LoadtestResult testResult)
        throws PartInitException
    {
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                editorReferences[j].getEditor(true);
            }
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(false);
                if (editor instanceof LoadtestResultEditor) {
                    LoadtestResultEditorInput editorInput =
                        (LoadtestResultEditorInput) editor.getEditorInput();
                    if (editorInput.getRepositoryName().equals(repository.getFilePath()) &&
                        editorInput.getTestResultName().equals(testResult.getName())) {
                        setActivePage(window, pages[i], editor);
                        return;
                    }
                }
            }
        }
        // The new result editor input is built from the repository path, the result name and
        // false.
        window.getActivePage().openEditor(new LoadtestResultEditorInput(repository.getFilePath(),
                                                                        testResult.getName(), false),
                                          "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor");
    }

    /**
     * Matches a baseline report on repository file path and load profile name; otherwise it opens
     * a new baseline report on the active page.
     */
    public void openBaselineReportEditor(Repository repository, LoadProfile loadtest)
        throws PartInitException
    {
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof BaselineReportEditor) {
                    BaselineReportEditorInput editorInput =
                        (BaselineReportEditorInput) editor.getEditorInput();
                    if (editorInput.getRepositoryName().equals(repository.getFilePath()) &&
                        editorInput.getLoadtestName().equals(loadtest.getName())) {
                        setActivePage(window, pages[i], editor);
                        return;
                    }
                }
            }
        }
        window.getActivePage().openEditor(new BaselineReportEditorInput(repository.getFilePath(),
                                                                        loadtest.getName()),
                                          "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor");

    }


    /**
     * A test case report matches on repository file path and test case name only; the replay is
     * not compared, so an open report for the same test case is reused whatever replay is passed.
     */
    public void openTestcaseReportEditor(Repository repository, HTTPTestCase testcase,
                                         HTTPTestCaseReplay replay)
        throws PartInitException
    {
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof TestcaseReportEditor) {
                    TestcaseReportEditorInput editorInput =
                        (TestcaseReportEditorInput) editor.getEditorInput();
                    if (editorInput.getRepositoryName().equals(repository.getFilePath()) &&
                        editorInput.getTestcaseName().equals(testcase.getName())) {
                        setActivePage(window, pages[i], editor);
                        return;
                    }
                }
            }
        }
        // The replay name comes from the replay's own test case; it stays null when no replay is
        // given, and the new input receives that null.
        String replayName = null;
        if (replay != null)
            replayName = replay.getTestcase().getName();

        window.getActivePage().openEditor(new TestcaseReportEditorInput(repository.getFilePath(),
                                                                     testcase.getName(), replayName),
                                          "com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor");

    }

    /**
     * Opens or reuses a report over a set of replays, identified by the repository plus two
     * parallel name arrays.
     */
    public void openReplaysReportEditor(Repository repository, HTTPTestCaseReplay[] replays)
        throws PartInitException
    {
        String[] replayNames=null;
        String[] testcaseNames=null;
        // Index i of both arrays describes replay i: replayNames from the replay's test case,
        // testcaseNames from its parent. Two replays give two arrays of length two; a null replay
        // array leaves both arrays null.
        if (replays != null) {
            replayNames = new String[replays.length];
            testcaseNames = new String[replays.length];
            for (int i=0; i<replayNames.length; i++) {
                replayNames[i] = replays[i].getTestcase().getName();
                testcaseNames[i] = replays[i].getParent().getName();
            }
        }

        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof ReplaysReportEditor) {
                    ReplaysReportEditorInput editorInput =
                        (ReplaysReportEditorInput) editor.getEditorInput();
                    // Both name arrays are compared with ArrayUtils.equals against those stored in
                    // the existing editor's input, together with the repository path.
                    if (editorInput.getRepositoryName().equals(repository.getFilePath()) &&
                        ArrayUtils.equals(editorInput.getTestcaseNames(), testcaseNames) &&
                        ArrayUtils.equals(editorInput.getReplayNames(), replayNames)) {
                        setActivePage(window, pages[i], editor);
                        return;
                    }
                }
            }
        }

        window.getActivePage().openEditor(new ReplaysReportEditorInput(repository.getFilePath(),
                                                                       testcaseNames,
                                                                       replayNames),
                                          "com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditor");

    }

    /**
     * Visits every test case editor in the active window and renames each one whose input names
     * this test case in this repository. It does not stop at the first match, so duplicates on
     * several pages are all updated.
     */
    public void updateWPEditorName(Repository repository, HTTPTestCase testcase,
                                   String newName)
    {
        IWorkbenchPage[] pages =
            _workbench.getActiveWorkbenchWindow().getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences =
                pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                // getEditor(true) restores every editor it visits, so calling any of these update
                // methods instantiates all editors of the active window.
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof WPEditor) {
                    IEditorInput editorInput = editor.getEditorInput();
                    if (((WPEditorInput)editorInput).getTcName().
                            equals(testcase.getName()) &&
                        ((WPEditorInput)editorInput).getRepoName().
                        equals(repository.getFilePath()))
                        ((WPEditor)editor).setTestcaseName(newName);
                }
            }
        }
    }

    /**
     * Calls updateInput on every BaseDatasetEditor in the active window; the repository, dataset
     * and new name play no part in picking editors.
     */
    public void updateBaseDatasetEditorName(Repository repository, DataSet dataset,
                                            String newName)
    {
        IWorkbenchPage[] pages =
            _workbench.getActiveWorkbenchWindow().getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences =
                pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof BaseDatasetEditor) {
                    BaseDatasetEditor baseDatasetEditor = (BaseDatasetEditor)editor;
                    baseDatasetEditor.updateInput();
                }
            }
        }
    }

    /**
     * Refreshes every LoadtestConfigEditor in the active window through updateInput, with no
     * filtering by repository or profile.
     */
    public void updateLoadtestConfigEditorName()
    {
        IWorkbenchPage[] pages =
            _workbench.getActiveWorkbenchWindow().getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences =
                pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof LoadtestConfigEditor) {
                    LoadtestConfigEditor configEditor = (LoadtestConfigEditor)editor;
                    configEditor.updateInput();
                }
            }
        }
    }

    /**
     * Refreshes every BaseTestResultEditor in the active window through updateInput, again without
     * filtering.
     */
    public void updateBaseTestResultEditorName()
    {
        IWorkbenchPage[] pages =
            _workbench.getActiveWorkbenchWindow().getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences =
                pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof BaseTestResultEditor) {
                    BaseTestResultEditor btrEditor = (BaseTestResultEditor)editor;
                    btrEditor.updateInput();
                }
            }
        }
    }

    /**
     * Activates the editor and raises it on the active page. It then gives focus to whatever part
     * the part service now reports as active, restoring that part if needed.
     */
    private void activateEditorPart(IWorkbenchWindow window, IEditorPart editor)
    {
        IWorkbenchPage wp = window.getActivePage();
        wp.activate(editor);
        wp.bringToTop(editor);
        window.getPartService().getActivePartReference().getPart(true).setFocus();
    }

    /**
     * The window's active page is switched first, so the following activate acts on the page the
     * user then sees.
     */
    private void setActivePage(IWorkbenchWindow window, IWorkbenchPage page, IEditorPart editor)
    {
        window.setActivePage(page);
        page.activate(editor);
    }

    /**
     * Closes, without saving, the editors in the given window that show the given object from the
     * given repository. The editor type decides which object type applies. Test cases and datasets
     * match by name. A LoadProfile closes its configuration editor by identity and its baseline
     * report by name. A ProfileTest closes its result editor by identity.
     */
    public void findAndCloseEditor(IWorkbenchWindow window,
                                   Object object, WptRepository repository)
    {
        if (_debug_progress)
            Debug.log.out("EditorManager.findAndCloseEditor() -");

        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            // The reference array is taken before any closing, so closing editors inside the loop
            // does not shift the iteration.
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof WPEditor) {
                    if (object instanceof HTTPTestCase) {
                        WPEditorInput editorInput = (WPEditorInput) editor.getEditorInput();
                        if (editorInput.getTcName().equals(((HTTPTestCase)object).getName()) &&
                            editorInput.getRepoName().equals(repository.getFilePath())) {
                            ((WPEditor)editor).setRecording(false);
                            pages[i].closeEditor(editor, false);
                        }
                    }
                }
                else if (editor instanceof DatasetEditor) {
                    if (object instanceof DataSet) {
                        DatasetEditorInput editorInput = (DatasetEditorInput) editor.getEditorInput();
                        if (editorInput.getDatasetName().equals(((DataSet)object).getName()) &&
                            editorInput.getRepositoryName().equals(repository.getFilePath())) {
                            pages[i].closeEditor(editor, false);
                        }
                    }
                }
                else if (editor instanceof LoadtestConfigEditor) {
                    if (object instanceof LoadProfile) {
                        LoadtestConfigEditorInput editorInput = (LoadtestConfigEditorInput) editor.getEditorInput();
                        // Identity comparison: a different LoadProfile object with the same name
                        // leaves the configuration editor open.
                        if (((LoadtestConfigEditor)editor).getLoadtest() == object) {
                            if (editorInput.getRepositoryName().equals(repository.getFilePath())) {
                                pages[i].closeEditor(editor, false);
                            }
                        }
                    }
                }
                else if (editor instanceof LoadtestResultEditor) {
                    if (object instanceof ProfileTest) {
                        LoadtestResultEditorInput editorInput = (LoadtestResultEditorInput) editor.getEditorInput();
                        // The result editor is matched only when it holds this very ProfileTest
                        // object; then the repository path must also match.
                        if (((LoadtestResultEditor)editor).getTestResult() == object) {
                            if (editorInput.getRepositoryName().equals(repository.getFilePath())) {
                                pages[i].closeEditor(editor, false);
                            }
                        }
                    }
                }
                else if (editor instanceof BaselineReportEditor) {
                    if (object instanceof LoadProfile){
                        BaselineReportEditorInput editorInput = (BaselineReportEditorInput) editor.getEditorInput();
                        // Unlike the configuration editor branch above, the baseline report is
                        // matched by profile name, so equal-named profile objects both close it.
                        if (editorInput.getLoadtestName().equals(((LoadProfile)object).getName())) {
                            if (editorInput.getRepositoryName().equals(repository.getFilePath())) {
                                pages[i].closeEditor(editor, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes, without saving, every BaseRepositoryEditor in the window whose repository is the
     * same object as the one given; an equal but distinct repository object is not matched.
     */
    public void findAndCloseEditors(IWorkbenchWindow window, Repository repository) {
        if (_debug_progress)
            Debug.log.out("EditorManager.findAndCloseEditors() -");

        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof BaseRepositoryEditor) {
                    Repository editorRep =
                        ((BaseRepositoryEditor)editor).getRepository();
                    if (editorRep == repository)
                        pages[i].closeEditor(editor, false);
                }
            }
        }
    }

    /**
     * Returns the first editor in the active window matching the selection, or null. It gets the
     * window from PlatformUI, so it does not depend on setWorkbench. Only test case, dataset, load
     * profile and result selections can match; any other selection type yields null.
     */
    public IEditorPart findEditorFromSelection(ISelection selection)
    {
        if (_debug_progress)
            Debug.log.out("EditorManager.findAndCloseEditor() -");

        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                IEditorPart editor = editorReferences[j].getEditor(true);
                if (editor instanceof WPEditor) {
                    if (selection instanceof TestcaseSelection) {
                        WPEditorInput editorInput =
                            (WPEditorInput) editor.getEditorInput();
                        // Test case and dataset selections match by item name plus repository file
                        // path, read from the selection's public fields.
                        if (editorInput.getTcName().equals(
                                ((TestcaseSelection)selection)._testcase.getName()) &&
                            editorInput.getRepoName().
                                    equals(((TestcaseSelection)selection)._repository.getFilePath())) {
                            return editor;
                        }
                    }
                }
                else if (editor instanceof DatasetEditor) {
                    if (selection instanceof DatasetSelection) {
                        DatasetEditorInput editorInput =
                            (DatasetEditorInput) editor.getEditorInput();
                        if (editorInput.getDatasetName().equals(
                                ((DatasetSelection)selection)._dataset.getName()) &&
                            editorInput.getRepositoryName().
                                    equals(((DatasetSelection)selection)._repository.getFilePath())) {
                            return editor;
                        }
                    }
                }
                else if (editor instanceof LoadtestConfigEditor) {
                    if (selection instanceof LoadProfileSelection) {
                        LoadtestConfigEditorInput editorInput =
                            (LoadtestConfigEditorInput) editor.getEditorInput();
                        // Load profile and result selections match by object identity first, then
                        // by repository file path.
                        if (((LoadtestConfigEditor)editor).getLoadtest() ==
                            ((LoadProfileSelection)selection).getLoadProfile()) {
                            if (editorInput.getRepositoryName().
                                    equals(((LoadProfileSelection)selection).getRepository().getFilePath())) {
                                return editor;
                            }
                        }
                    }
                }
                else if (editor instanceof LoadtestResultEditor) {
                    if (selection instanceof ResultsSelection) {
                        LoadtestResultEditorInput editorInput =
                            (LoadtestResultEditorInput) editor.getEditorInput();
                        if (((LoadtestResultEditor)editor).getTestResult() ==
                            ((ResultsSelection)selection).getResult()) {
                            if (editorInput.getRepositoryName().
                                    equals(((ResultsSelection)selection).getRepository().getFilePath())) {
                                return editor;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Selects a transaction cell in the editor for the given test case, opening that editor first
     * when needed.
     */
    public void showTxnInTestcaseEditor(HttpTransaction txn, Repository repository,
                                        HTTPTestCase testcase, String cell) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i<pages.length; i++) {
            IEditorReference[] editorReferences = pages[i].getEditorReferences();
            for (int j = 0; j<editorReferences.length; j++) {
                // getEditor(false) avoids restoring every editor while searching. An editor not
                // yet restored yields null and is skipped here, but the fallback below still finds
                // it.
                IEditorPart editor = editorReferences[j].getEditor(false);
                if (editor instanceof WPEditor) {
                    WPEditorInput editorInput =
                        (WPEditorInput) editor.getEditorInput();
                    if (editorInput.getRepoName().equals(repository.getFilePath()) &&
                        editorInput.getTcName().equals(testcase.getName())) {
                        // Only the matched reference is restored, with getEditor(true), before the
                        // cell is selected.
                        WPEditor wpEditor = (WPEditor)editorReferences[j].getEditor(true);
                        wpEditor.setTableSelection(txn, cell);
                        return;
                    }
                }
            }
        }
        // Fallback through openWPEditor, which restores all editors, reuses a match or opens a new
        // one. The selection is then applied to that editor.
        WPEditor wpEditor = null;
        try {
            wpEditor = openWPEditor(repository, testcase);
            wpEditor.setTableSelection(txn, cell);
            return;
        } catch (PartInitException e) {
            Debug.log.out("EditorManager.showTxnInTestcaseEditor() - unable to open testcase editor",
                          e);
        }
    }


}
