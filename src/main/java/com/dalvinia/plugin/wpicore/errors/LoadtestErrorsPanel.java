/*
 * Shows errors in a three-column table of time, description and URL or transaction title. The rows
 * come either from a loadtest result or from one HTTP testcase replay. showSelection decides the
 * source from the selection type. A results selection rebuilds the rows from the ERROR_LIST metric
 * of every sample in the test summary set, and while the loadtest is incomplete the panel
 * registers as a listener so that sampleAdded can append new errors. Transaction, page and
 * testcase selections resolve a replay, and showReplay then gathers both the transaction errors
 * and the errors in the replay result. The TableManager calls back into the panel for cell text,
 * tooltips, images and row events, and the panel forwards the chosen row to the parent ErrorView
 * as a selection.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.novocode.naf.swt.custom.FramedComposite;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.EdgeSpaceLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

/**
 * The panel is its own TableManagerListener, so the table asks it for every cell. It is also a
 * MetricSetListener, so a live loadtest pushes samples to sampleAdded.
 */
public class LoadtestErrorsPanel extends Composite implements TableManagerListener,
                                                              MetricSetListener {
    /**
     *
     * Constructor
     *
     */
    
    public LoadtestErrorsPanel(Composite _parent, ErrorView _view) {
        // Builds a title label in the north and a framed table in the centre. Column widths are in
        // pixels, and each is a per-column character count times a scaled average character width.
        super(_parent, SWT.NONE);

        _parent_view = _view;
        // Raw list of row objects, each either a LoadtestErrorItem or a ReplayErrorItem.
        // getElements, setURLColumn and the title count all read from it.
        _input = new ArrayList();

        // These localized words go between the error count and the name in the title label, in the
        // form "<count> <word> <name>".
        _results_title = TextFactory.getText("LoadtestErrorsPanel.results");
        _testcase_title = TextFactory.getText("LoadtestErrorsPanel.testcase");
        _page_title = TextFactory.getText("LoadtestErrorsPanel.page");
        setLayout(new BorderLayout());
        
        
        Composite title_panel = new Composite(this, SWT.NONE);
        title_panel.setLayout(new EdgeSpaceLayout(3, 3, 3, 3));
        title_panel.setLayoutData(BorderLayout.NORTH);

        _title = new Label(title_panel, SWT.NONE);

        //Determine the width required per column
        GC gc = new GC(this);
        gc.setFont(getFont());

        // The average character width is scaled by 1.2 and truncated. For example, an average of 7
        // pixels gives (int)8.4 = 8, so the time column is 8 * 15 = 120 pixels wide and the other
        // two are 8 * 35 = 280.
        int char_width = (int)(gc.getFontMetrics().getAverageCharWidth() *
                               1.2);
        gc.dispose();

        // Array positions must match TIME_COL, DESC_COL and URL_COL, because getText, getTooltip
        // and getImage switch on those constants.
        ColumnData[] cdata = new ColumnData[3];

        cdata[0] =
                new ColumnData(TextFactory.getText("Time"), false,
                                          char_width * TYPE_SIZE,
                                          true, true, false, SWT.LEFT, false,
                                          char_width * TYPE_SIZE);

        cdata[1] =
                new ColumnData(TextFactory.getText("Description"), false,
                                          char_width * DESC_SIZE, false,
                                          true, false,
                                          SWT.LEFT, false,
                                          char_width * DESC_SIZE);

        cdata[2] =
                new ColumnData(TextFactory.getText("Transaction_Title"), false,
                                          char_width * URL_SIZE, false,
                                          true, true,
                                          SWT.LEFT, false,
                                          char_width * URL_SIZE);

        gc.dispose();

        Composite table_panel = new FramedComposite(this, 16);
        table_panel.setLayoutData(BorderLayout.CENTER);
        table_panel.setLayout(new FillLayout());

        // The panel is passed as the listener. Rows use full-row selection, and the table's
        // content, text and events all come back through this object.
        _tableManager = new TableManager(this);
        _tableManager.createTable(table_panel, cdata,
                                  SWT.FULL_SELECTION,
                                  false);

        _title.forceFocus();

        _tableManager.redrawSizedComponent();

        // Cached so that setInput can clear the selection without fetching the viewer again.
        _viewer = (TableViewer) _tableManager.getViewer();

        createContextMenu();

        // When the panel is disposed it removes its listener from the current summary set, so the
        // set stops calling sampleAdded on a panel whose widgets are gone.
        addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) { 
                        // Unsubscribe from the summary set.
                        if (_selected_results != null) {
                            IMetricSet set = _selected_results.getMetricSetMap()
                                            .getSet(_selected_results.getDefinition().getTestSummaryDefinition().getSetId());
                            // A missing summary set is only logged, and disposal continues.
                            if (set == null) {
                                Debug.log.out("LoadtestErrorsPanel.widgetDisposed() - " +
                                        "unable to find summary set for un-subscription.");
                            } else {
                                set.removeMetricSetListener(LoadtestErrorsPanel.this);
                            }
                        }
                    }
                }
        );

    }


    /**
     *
     * Create the context (popup) menu.
     *
     */

    public void createContextMenu() {
        // The table reuses the parent view's context menu widget rather than building its own.
        _tableManager.getViewer().getControl().setMenu(
            _parent_view.getContextMenuWidget());
    }


    /**
     *
     * Show the selection.
     *
     */
    
    public boolean showSelection(Object selection, boolean view_all_errors) {
        // Returns false if the selection type is not handled or no replay is attached, and true
        // otherwise. A results selection is handled entirely in its own branch. The other types
        // fall through to a common path that resolves a page index and calls showReplay.
        if (_debug_progress) Debug.log.out("LoadtestErrorsPanel.showSelection() -");

        // Unsubscribe an existing listener.
        if (_selected_results != null) {
           // Stops listening to the previous result's summary set before _selected_results is
           // replaced. Otherwise samples from the old loadtest would keep adding rows to whatever
           // is shown next.
           IMetricSet set = _selected_results.getMetricSetMap()
                       .getSet(_selected_results.getDefinition().getTestSummaryDefinition().getSetId());
                if (set == null) {
                    Debug.log.out("LoadtestErrorsPanel.widgetDisposed() - unable to find summary set" +
                        " for un-subscription.");
                } else {
                    set.removeMetricSetListener(this);
                }
        }
               
        _view_all_errors = view_all_errors;
        // Only the testcase branch sets this flag back to true. In showReplay the flag turns off
        // page filtering.
        _testcase_selected = false;

        // This local variable shadows the _replay field until it is copied into the field further
        // down.
        HTTPTestCaseReplay _replay = null;

        HttpTransaction txn = null;

        if (selection instanceof ResultsSelection) {
            _selection = (ResultsSelection)selection;
            _selected_results = _selection.getResult();
            // Empties the row list and the title before the asynchronous rebuild fills them again.
            resetItems();
            setTextField(_selected_results);

            // With no result, the table is emptied and the method still reports the selection as
            // handled.
            if (_selected_results == null) {
                _tableManager.setInput(new Object[] {});
                _tableManager.redrawSizedComponent();
                return true;
            }

            // A null list asks for a full rebuild from every sample, with column resizing.
            updateResults(null, true);

            // Subscribe to update the error messages as the loadtest
            // progresses.
            //
            if (!_selected_results.isComplete()) {
                IMetricSet set = _selected_results.getMetricSetMap()
                                .getSet(_selected_results.getDefinition().getTestSummaryDefinition().getSetId());
                if (set == null) {
                    Debug.log.out("LoadtestErrorsPanel.widgetDisposed() - unable to find summary set for un-subscription.");
                } else {
                    set.addMetricSetListener(this);
                }
            }
            
            return true;
        } else if (selection instanceof TransactionSelection) {
            TransactionSelection tl_task =
                    (TransactionSelection)selection;
            // The transaction is kept only to find which page contains it.
            txn = ((TransactionSelection)selection)._transaction;

            if (tl_task._replay != null) {
                _replay = tl_task._replay;
            }

        } else if (selection instanceof WebPageSelection) {
            WebPageSelection tl_task =
                (WebPageSelection)selection;
            WebPage page = tl_task._webpage;
            // Uses the page's own transaction, found by its index, so the containing page can be
            // located the same way as for a transaction selection.
            txn = page.getTransaction(page.findPageTransaction());

            if (tl_task._replay != null) {
                _replay = tl_task._replay;
            }
        } else if (selection instanceof TestcaseSelection) {
            TestcaseSelection tc =
                    (TestcaseSelection)selection;
            
            if (tc._replay != null) {
                _replay = tc._replay;
            }
            
            _testcase_selected = true;
        } else {
            return false;
        }
        
        // A selection without a replay returns false and leaves the table as it was.
        if (_replay == null) {
            return false;
        }
        
        // page_idx stays -1 for testcase selections and when all errors are requested, which means
        // no single page. For example, a transaction under the third page with view_all_errors
        // false gives page_idx 2.
        int page_idx = -1;
        if (txn != null &&
            !view_all_errors) {
            page_idx = _replay.getTestcase().findContainingPageIndex(txn);
        }
        
        // Both fields must be set before showReplay runs, because it reads _selected_page_index
        // for filtering and for the title.
        this._replay = _replay;
        _selected_page_index = page_idx;

        showReplay(_replay);

        return true;
    }

    /**
     *  Refresh the table from the loadtest's error list on the UI thread.
     */
    private void updateResults(final List _error_list, final boolean _resize) {
        // The work is posted with asyncExec, so the table and label are touched on the display
        // thread whichever thread called this method. A null list rebuilds every row from all
        // samples in the summary set. A non-null list holds one sample's new errors, which are
        // appended to the existing rows.
        _parent_view.getSite().getShell().getDisplay().asyncExec(
                new Runnable(){
                    public void run() {
                        if (_error_list == null) {
                            setTextField(_selected_results);
                            // Counts the rows added by the rebuild, so an empty result can
                            // short-cut to an empty table.
                            int no_errors = 0;
                            _input.clear();
                            // Records, by identity, each error list this rebuild walks, so the
                            // incremental branch can recognise a list it has already shown.
                            _rebuilt_lists.clear();
    
                            // This is the (re)initialization branch, must run through entire list
                            IMetricSet set = _selected_results.getMetricSetMap().
                                    getSet(_selected_results.getDefinition().
                                            getTestSummaryDefinition().getSetId());
    
                            // Position of the ERROR_LIST metric in the summary definition. Each
                            // sample's metric at this position is a list of Error objects, or
                            // null.
                            int index = _selected_results.getDefinition().
                                    getTestSummaryDefinition().
                                            findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
    
                            // Samples whose error list is null add no rows.
                            for (ISample sample : (List<ISample>) (List) set.getSampleList()) {
                                List error_list = (List) sample.getMetric(index);
                                if (error_list != null) {
                                    _rebuilt_lists.add(error_list);
                                    for (Error e : (List<Error>) error_list) {
                                        addError(e);
                                        no_errors ++;
                                    }
                                }
                            }
                            // No errors: the table is emptied and the method returns early. The
                            // title was already set at the top with a count of 0.
                            if (no_errors == 0) {
                                _tableManager.setInput(new Object[] {});
                                _tableManager.redrawSizedComponent();
                                return;
                            }
                        } else {
                            // This is an incremental update branch, error list only contains new errors;
                            // a sample that arrived before the rebuild ran was walked there already
                            if (!_rebuilt_lists.remove(_error_list)) {
                                for (Error e : (List<Error>) _error_list) {
                                    addError(e);
                                }
                            }
                        }
    
                        // Both branches fall through here
                        setTextField(_selected_results);
                        // The table gets a snapshot array of every row. Columns are resized only
                        // for a rebuild, not for each incremental sample.
                        _tableManager.setInput(_input.toArray());
                        if (_resize)
                            _tableManager.redrawSizedComponent();
                    }
                }
        );
    }

    /**
     *  Add the error to the internal _input Collection.
     */
    private void addError(Error _error) {
        // Each row pairs the error with the current loadtest result.
        _input.add(
                new LoadtestErrorItem(
                        _error, _selected_results
                )
        );
    }


    /**
     *  display the replay succeeded or failed errors
     *  @param _replay - replay whose results are to be displayed
     */
    private void showReplay(HTTPTestCaseReplay _replay) {
        // Collects rows in two passes. The first walks the testcase and takes the error of each
        // transaction, filtered by page. The second takes every error recorded in the replay
        // result, unfiltered. It then sets the title and replaces the table's rows.
        this._replay = _replay;
        
        final ArrayList<ReplayErrorItem> errors = new ArrayList<ReplayErrorItem>();
        // Copied into final locals so the anonymous enumeration adapter below can read them.
        final int selected_page_index = _selected_page_index;
        final boolean use_page_selection = !_testcase_selected;

        TestCaseEnumerator errorenumerator = new TestCaseEnumerator(_replay.getTestcase(),new TestCaseEnumerationAdapter() {

                    public void webPage(WebPage page, int index) {
                        // Records the index of the last page reported, so that later transaction
                        // callbacks can be compared with the selected page.
                        _current_page_index = index;
                    }

                    public 
                void transaction(HttpTransaction txn, int index) {
                        
                        Error error = txn.getError();

                        if (error != null) {
                            
                            // Allow only the selected page unless all errors are requested
                            if (use_page_selection && 
                                !_view_all_errors && 
                                _current_page_index != selected_page_index) {
                                return;
                            }

                            errors.add(
                                    new ReplayErrorItem(
                                            error,
                                            txn,
                                            null,
                                            _replay.getTestcase()
                                    )
                            );
                        }
                    }
                    
                    // Starts at -1, so a transaction reported before any page never matches a
                    // selected index of 0 or more.
                    int _current_page_index = -1;
                });

        // Walk the testcase, collecting transaction errors.
        errorenumerator.enumerate();
        // errors recorded in the replay result
        if (_replay.getResult() != null) {
            // Playback errors try to resolve their replay and original transactions. Any other
            // error gets a row with no transaction or testcase.
            for (Error error : (List<Error>) (List) _replay.getResult().getErrors()) {


                if (error instanceof PlaybackError) {
                    try {
                        PlaybackError perror = (PlaybackError)error;

                        HttpTransaction txn = null;

                        // If the replay transaction cannot be found through an
                        // ArrayIndexOutOfBoundsException, txn stays null, but the row still gets
                        // the original transaction and the testcase.
                        try {
                            txn = perror.findReplayTransaction(_replay.getResult(),
                                                               _replay.getTestcase()
                                                              );
                        } catch (ArrayIndexOutOfBoundsException aioobe) {
                        }

                        errors.add(
                                new ReplayErrorItem(
                                        perror, txn,
                                        perror.findOriginalTransaction(_replay.getResult()),
                                        perror.getTestcase(_replay.getResult())
                                )
                        );
                    } catch (IllegalArgumentException iae){
                        errors.add(
                                new ReplayErrorItem(
                                        error, null,
                                        null,
                                        null
                                )
                        );
                    }
                }
                else {
                    errors.add(
                            new ReplayErrorItem(
                                    error, null,
                                    null,
                                    null
                            )
                    );
                }
            }
        }


        // With a page selected and a testcase that has children, the title is "<count> <page word>
        // <page URL>". Otherwise it is "<count> <testcase word> <testcase name>".
        if ((_selected_page_index >= 0) && _replay.getTestcase().getCompositeSize() > 0) {
            AsyncUpdater.getInstance().updateLabel(_title, errors.size() + " " + _page_title + " " +
                                                ((WebPage)_replay.getTestcase().
                                                        childAt(_selected_page_index)).
                                                           getURL());
        } else {
            AsyncUpdater.getInstance().updateLabel(_title, errors.size() + " " + _testcase_title + " " + _replay.getTestcase().getName());
        }

        // Replaces the rows entirely instead of appending to what was shown before.
        setInput(errors);
    }


    /**
     *
     * Get the selected item.
     *
     */

    public Object getSelectedItem() {
        // This local variable shadows the _viewer field. Both come from the same TableManager.
        TableViewer _viewer =
                (TableViewer)_tableManager.getViewer();

        if (_viewer.getTable() == null) return null;

        TableItem[] table_items =
                _viewer.getTable().getSelection();

        // Returns null with nothing selected. Otherwise it returns only the first selected row's
        // data.
        if (table_items.length <= 0) return null;

        return table_items[0].getData();
    }


    /**
     *
     * Reset the items in the table.
     *
     */

    private void resetItems() {
        if (_debug_table) Debug.log.out("LoadtestErrorsPanel.resetItems() - ");

        // A new list replaces the old one, and the selection is cleared without revealing any row.
        _input = new ArrayList();
        _tableManager.getViewer().setSelection(StructuredSelection.EMPTY, false);

        _title.setText("");
    }


    /**
     *
     * Set the text field.
     *
     */
    
    private void setTextField(LoadtestResult _results) {
        // The title count is read from _input, so it shows the number of rows built so far.
        if (_debug_progress) {
            Debug.log.out("LoadtestErrorsPanel.setTextField(ProfileTest) - " +
                          (_results == null ? null : _results.getName()));
        }

        if (_results == null) {
            _title.setText("");
            Debug.log.out("LoadtestErrorsPanel.setTextField(ProfileTest): null results");
        } else {
            // For example, 12 rows for a result named "Run A" give "12 <results word> Run A".
            _title.setText(_input.size() + " " + _results_title + " " + 
                           _results.getName());
        }
    }

    
    /**
     *
     * Set up the values in the table.
     *
     */
    
    public void setInput(ArrayList txns) {
        // Copies the caller's list so that later changes to it do not change the table's rows.
        _input = new ArrayList(txns);

        _viewer.setSelection(new StructuredSelection(new Object[] {}),
                                 false);

        _tableManager.setInput(_input.toArray());
        _tableManager.redrawSizedComponent();
    }


    /**
     *
     * Switch the third column between URL and transaction title.
     *
     */

    public void setURLColumn(boolean viewing_url) {
        // Changes the third column's heading and re-renders every row, so getText picks the URL or
        // the title again for each row.
        _viewingURL = viewing_url;

        if (_viewingURL) {
            _tableManager.changeColumnTitle(URL_COL, TextFactory.getText("URL"));
        } else {
            _tableManager.changeColumnTitle(URL_COL, TextFactory.getText("Transaction_Title"));
        }

        StructuredViewer viewer = _tableManager.getViewer();

        for (int i = 0; i < _input.size(); i++)
            viewer.update(_input.get(i), null);
    }


    /**
     *
     * Get the element list
     *
     */

    public Object[] getElements() {
        if (_debug_table) Debug.log.out("LoadtestErrorsPanel.getElements() - ");
    
        // Returns a fresh array, so callers cannot change _input through it.
        Object[] object_array = new Object[_input.size()];

        for (int i = 0; i < _input.size(); i++)
            object_array[i] = _input.get(i);

        return object_array;
    }


    /**
     * @see TableManagerListener
     *
     */
    
    public void editStarted() {}
    public void editCompleted() {}
    public Object getEmptyRowItem() { return null; }

    public boolean isEditable(Object item,
                              int col) {
        // Every cell is read-only.
        return false;
    }


    /**
     * @see TableManagerListener
     *
     */

    public void initializeItem(Object object) {}


    /**
     * @see TableManagerListener
     *
     */

    public void textModified(Object item,
                             int row, int col, String new_text) {
    }


    /**
     * @see TableManagerListener
     *
     */

    public void columnModified(String name, Object item,
                               int row) {
    }

    
    /**
     * @see TableManagerListener
     *
     */

    public void columnSelected(int col) {
        // Selecting a column runs the parent view's show-in-content action.
        _parent_view.getShowInContentViewAction().run();
    }

    
    /**
     * @see TableManagerListener
     *  
     */
    
    public void keyPressed(org.eclipse.swt.events.KeyEvent keyEvent, int row,
                           int col, java.lang.String newText) {
    }

    
    /**
     * @see TableManagerListener
     *
     */
    
    public void keyReleased(org.eclipse.swt.events.KeyEvent keyEvent, int row,
                            int col, java.lang.String newText) {
    }

    
    /**
     * @see TableManagerListener
     *
     */
    
    public String getTooltip(Object item,
                           int col) {

        // Unlike getText, this method receives the TableItem, and the row object is its data.
        TableItem table_item =
                (TableItem)item;

        if (table_item.getData() instanceof LoadtestErrorItem) {
            LoadtestErrorItem error_item =
                    (LoadtestErrorItem)table_item.getData();

            switch (col) {
            case TIME_COL: 
                return error_item.getTime();
            case DESC_COL: 
                // Uses the long description if there is one and falls back to the short one.
                if (error_item.getLongDescription().equals("")) {
                    return error_item.getDescription();
                } else {
                    return error_item.getLongDescription();
                }

            case URL_COL:
                if (_viewingURL && !error_item.getTxnTitle().equals("")) {
                    return error_item.getTxnTitle();
                } else {
                    return error_item.getUrl();
                }

            // Loadtest rows have no tooltip outside the three known columns.
            default: return "";
            }
        } else if (table_item.getData() instanceof ReplayErrorItem) {
            ReplayErrorItem error_item =
                    (ReplayErrorItem)table_item.getData();

            switch (col) {
            case TIME_COL: return DateUtil.toElapsedTimeString(error_item._time, 2);
            case DESC_COL: return error_item._description;

            case URL_COL:
                if (_viewingURL && !error_item.getTxnTitle().equals("")) {
                    return error_item.getTxnTitle();
                } else {
                    return error_item._url;
                }
            }
        }

        // Returned when the data is of neither row type, or for a replay row in an unknown column.
        return "???";
    }


    /**
     * @see TableManagerListener
     *
     */

    public Image getImage(Object item,
                            int col) {
        // Only the description column of a loadtest row whose error contains a page gets an icon.
        switch (col) {
            case DESC_COL:
                if (item instanceof LoadtestErrorItem) {
                    LoadtestErrorItem error_item = (LoadtestErrorItem)item;
                    if (error_item.containsPage()) {
                        return WPImageCache.getInstance().getImage("html.gif");
                    }
                }
        }

        return null;
    }
    

    /**
     * @see TableManagerListener
     *
     */

    public Listener getColumnListener(int col) {
        // A new listener bound to this panel is created for each column on every call.
        return new LoadtestErrorColumnListener(this, col);
    }


    /**
     * @see TableManagerListener
     *
     */

    public RGB getBackground(Object item,
                             int col) {
        return null;
    }


    /**
     * @see TableManagerListener
     *
     */

    public RGB getForeground(Object item,
                             int col) {
        return null;
    }


    /**
     * @see TableManagerListener
     *
     */

    public ComboData getComboItems(int col,
                                   int row) {
        return null;
    }


    /**
     * @see TableManagerListener
     *
     */

    public String getText(Object item,
                                                   int col) {

        // In the third column, the transaction title is shown when the panel is not in URL mode
        // and the title is not empty. Otherwise the URL is shown. For example, an empty title in
        // title mode still shows the URL.
        if (item instanceof LoadtestErrorItem) {
            LoadtestErrorItem error_item =
                    (LoadtestErrorItem)item;

            if (col == URL_COL) {
                if (!_viewingURL && !error_item.getTxnTitle().equals("")) {
                    return error_item.getTxnTitle();
                } else {
                    return error_item.getUrl();
                }
            } else if (col == TIME_COL) {
                return error_item.getTime();
            } else if (col == DESC_COL) {
                return error_item.getDescription();
            }
        
        } else if (item instanceof ReplayErrorItem) {
        
            ReplayErrorItem error_item =
                (ReplayErrorItem)item;

            switch (col) {
                // The replay row's time is shown as an elapsed-time string formatted by DateUtil.
                case TIME_COL: return DateUtil.toElapsedTimeString(error_item._time, 2);

                case DESC_COL: return error_item._description;

                case URL_COL:
                    if (!_viewingURL && !error_item.getTxnTitle().equals("")) {
                        return error_item.getTxnTitle();
                    } else {
                        return error_item._url;
                    }
                }
        }

        // Unknown columns and unknown row types render as empty text.
        return "";
    }


    /**
     *
     * Handle events from the table
     *
     */

    public void handleEvent(Event search) {
        // Turns the first selected row into a selection for the parent view. A loadtest row whose
        // error is a PlaybackError becomes a PlaybackErrorSelection. A replay row with a resolved
        // transaction becomes a ReplayErrorSelection. Any other row changes nothing.
        if (_debug_table) {
            Debug.log.out("LoadtestErrorsPanel.handleEvent() - ");
        }

        // get the selected items
        TableItem[] table_items =
            ((TableViewer)_tableManager.getViewer()).getTable().getSelection();

        // An event with no selected row is ignored.
        if (table_items.length <= 0) {
            return;
        }

        if (table_items[0].getData() instanceof LoadtestErrorItem) {
            Error error = ((LoadtestErrorItem)table_items[0].getData()).getError();

            // Loadtest errors that are not playback errors give no detail selection.
            if (error instanceof PlaybackError) {
                PlaybackErrorSelection playback_task =
                    new PlaybackErrorSelection(_selection.getRepository(),
                                               _selected_results, 
                                               "com.dalvinia.plugin.wpicore.errors.ErrorView",
                                               (PlaybackError)error);

                _parent_view.setSelectedError(playback_task);
            }
        } else if (table_items[0].getData() instanceof ReplayErrorItem) {
            ReplayErrorItem error_item =
                (ReplayErrorItem)table_items[0].getData();

            // Replay rows whose transaction could not be resolved are not forwarded.
            if (error_item._txn != null)
                _parent_view.setSelectedError(
                                new com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection(
                                                                        error_item._description,
                                                                        _parent_view._selected_repository,
                                                                        _replay,
                                                                        error_item._txn,
                                                                        "com.dalvinia.plugin.wpicore.errors.ErrorView")
                );
        }
    }


    /**
     * Nothing in this panel is saved.
     */
    public boolean validToSave() {
        return false;
    }


    /**
     * Finds the ERROR_LIST index the first time and caches it. If the lookup fails, the field
     * stays -1 and the lookup is tried again with the next sample. Only non-empty lists are
     * queued, as incremental updates without resizing.
     */
    public void sampleAdded(IMetricSet set, ISample sample) {
       
        // Only interested in "error-list" metric.
        if (_error_list_index == -1) {
            _error_list_index = _selected_results.getDefinition().getTestSummaryDefinition().
                                  findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
        }
            
        if (_error_list_index != -1) {
            List error_list = (List)sample.getMetric(_error_list_index);
            if (error_list != null && error_list.size() > 0) {
                updateResults(error_list, false);
            }
        }
    } 
    /**
     * Cached position of the ERROR_LIST metric. A value of -1 means it has not been found yet.
     */
    private int _error_list_index = -1;

    /**
     * Nothing needs to happen when a replay starts.
     */
    public void replayStarting() {
    
    }

    /*
     * Replay test complete. 
     */
    public void replayStopped() {
    
        // passes the error handling to the show single replay scenario

        HTTPTestCaseReplay replay = Replayer.getInstance().getReplay();

        // set the selection in the parent view
        _parent_view.setSelection( 
            new TestcaseSelection(
                replay, _parent_view._selected_repository,
                "com.dalvinia.plugin.wpicore.errors.ErrorView")
        );

        // show the replay's errors
        showReplay(replay);
    }

    /**
     * The parent view supplies the shell for asyncExec, the context menu, the repository and the
     * target for forwarded selections.
     */
    private ErrorView _parent_view;
    /**
     * While this is non-null, the panel may be registered on its summary set. showSelection and
     * the dispose listener both remove that registration.
     */
    LoadtestResult _selected_results;
    /**
     * Provides the repository for the playback error selections built in handleEvent.
     */
    private ResultsSelection _selection;
    /**
     * Rows currently shown. It is replaced by resetItems and setInput and cleared by the rebuild.
     */
    private ArrayList _input;
    /** The error lists the last full rebuild walked, by identity. */
    private final Set<List> _rebuilt_lists = Collections.newSetFromMap(new IdentityHashMap<List, Boolean>());
    /**
     * Decides whether getText shows URLs or transaction titles in the third column.
     */
    private boolean _viewingURL = true;
    private Label _title;
    private TableManager _tableManager;

    /**
     * Column indices, in the same order as the ColumnData array built in the constructor.
     */
    public static final int TIME_COL = 0;
    public static final int DESC_COL = 1;
    public static final int URL_COL = 2;
    
    /**
     * Column widths measured in characters, which the constructor multiplies by the scaled
     * character width.
     */
    private int TYPE_SIZE = 15;
    private int DESC_SIZE = 35;
    private int URL_SIZE = 35;

    /**
     * Debug flags are read once, when the class loads.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("LoadtestErrorsPanel.progress");
    public static boolean _debug_table = DebugProperties.getDebugState("LoadtestErrorsPanel.table");

    private String _results_title;
    private String _page_title;
    private String _testcase_title;
    
    private TableViewer _viewer;

    /**
     * When true, showSelection leaves the page index at -1 and showReplay keeps the errors of
     * every page.
     */
    private boolean _view_all_errors;
    /**
     * When true, page filtering is turned off in showReplay.
     */
    private boolean _testcase_selected;
    /**
     * The replay currently shown. handleEvent passes it on in ReplayErrorSelection.
     */
    private HTTPTestCaseReplay _replay;
    //  need to know page too
    private int _selected_page_index;
}
