package com.dalvinia.swt.table;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ColumnManager;
import com.dalvinia.swt.ColumnUser;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.TableListener;
import com.dalvinia.swt.TableUser;
import com.dalvinia.swt.TextData;

import java.util.ArrayList;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.internal.Workbench;

/**
 * This code supports having a table viewer in a box.
 * The creator provides an event listener that is called for
 * certain events.
 *
 */
public class TableManager
    implements ColumnUser, TableUser, Listener, DisposeListener {

    private ColumnManager _columnManager;
    private TableManagerListener _listener;
    private Composite _composite;
    private IContentProvider _contentProvider;
    private StructuredViewer _viewer;
    private TableListener _editListener;
    private ControlEditor _editor;
    // Style bits used when creating the table or tree
    private int _base_style = SWT.VIRTUAL;
    /**
     * Bits in this tree style are merged into the base style only when createTree runs, and then
     * stay there for any later table. excludeBaseStyle clears bits from both fields.
     */
    private int _base_tree_style = SWT.MULTI;
    /**
     * -1 means no column is selected.
     */
    private int _selectedColumn = -1;
    private boolean _addKeyListener = false;
    /**
     * Null means no pulldown columns. Only createTable passes these to the TableListener.
     */
    private int[] _pulldownColumns;

	/**
	 * Turns on progress logging in the create, setInput and edit methods.
	 */
	static public boolean _debug_progress = DebugProperties.getDebugState("TableManager.progress");

    /**
     * The key that is used to lookup the width of the columns
     * in the box from ?<code>IDialogSettings</code>.
     */
    private String _settingsKey = null;

    /**
     * Constructs a <code>TableManager</code> with listener specified
     * to respond to events for the table or tree.
     */
    public TableManager(TableManagerListener listener) {
        _listener = listener;
    }

    public void setPulldownColumns(int[] columns) {
        _pulldownColumns = columns;
    }

    /**
     * Returns the content provider for a <code>TableViewer</code>
     * created using a call to ?<code>createTable()</code>
     *
     * @return the content provider for the table
     *
     */
    public TableManagerContentProvider getTableContentProvider() {
        // Only createTable stores a TableManagerContentProvider. After createTree this cast holds
        // only if the caller passed one in.
        return (TableManagerContentProvider) _contentProvider;
    }

    /**
     * Create a tree in the composite specified that has the
     * column structure with the features specified by the
     * ColumnData[] passed in.
     *
     * @param parent The <code>Composite</code> that the<code>Tree</code>
     *                    will be created in.
     * @param column_data An array of <code>ColumnData</code>
     *                    objects that describe the <code>TreeColumn</code>
     *                    objects for the <code>Tree</code> created.
     * @param style The SWT style bits for the <code>Tree</code>.
     * @param resize_flag If true the columns all get resized
     *                    when the <code>TreeColumn</code>
     *                    objects are resized.
     * @param content_provider ?<code>IContentProvider</code>
     *                    for the ?<code>TreeViewer</code> to be
     *                    created
     * @return Tree object created
     */
    public Tree createTree(Composite parent,
                           ColumnData[] column_data,
                           int style,
                           boolean resize_flag,
                           IContentProvider content_provider) {

        if (_debug_progress){
            Debug.log.out("TableManager.createTree() -");
        }

        // This must run before _composite is set, because includeBaseStyle refuses changes while a
        // live widget exists. Calling createTree again while the first tree is alive throws
        // IllegalStateException.
        includeBaseStyle(_base_tree_style);
        // The base style is VIRTUAL unless excluded, so caller styles are always widened by it.
        Tree tree = new Tree(parent, style | _base_style);
        // Disposing the widget disposes the column manager and allows style changes again.
        tree.addDisposeListener(this);

        // From here until this widget is disposed, includeBaseStyle, excludeBaseStyle and
        // setCheckboxStyle throw.
        _composite = tree;
        tree.setToolTipText("");

        // Get the width hints for the columns
        int[] list = new int[column_data.length];
        for (int i = 0; i < column_data.length; i++) {
            list[i] = column_data[i].getInitialSize();
        }

        // Create a column manager for the tree
        _columnManager = new ColumnManager(this,
                                           column_data.length,
                                           list,
                                           resize_flag);
        _columnManager.createColumns(tree, column_data, parent);
        _columnManager.setSettingsGroup(_settingsKey);

        // The CHECK bit must be in the base style before creation to get a checkbox viewer.
        // Setting it afterwards has no effect on this viewer.
        if (usingAsBaseStyle(SWT.CHECK)) {
            _viewer = new CheckboxTreeViewer(tree);
        }
        else{
            _viewer = new TreeViewer(tree);
        }

        // Set content provider (to null if not set)
        _contentProvider = content_provider;
        // A null provider is accepted here. addItem, removeItem and similar methods then throw
        // UnsupportedOperationException.
        _viewer.setContentProvider(_contentProvider);

        // Set label provider to the standard one supplied here
        TableManagerLabelProvider lp =
            new TableManagerLabelProvider(this);
        _viewer.setLabelProvider(lp);
        tree.addListener(SWT.Selection,
                         new Listener() {
                             public void handleEvent(Event event) {
                                 // Forward selection events to the creator
                                 _listener.handleEvent(event);
                             }
                         });
        _composite.addListener(SWT.MouseDoubleClick,
                               new Listener() {
                                   public void handleEvent(Event event) { }
                               });

        // Create a ControlEditor (used for text entry)
        TreeEditor editor = new TreeEditor(tree);
        _editor = editor;
        _editor.horizontalAlignment = SWT.LEFT;
        _editor.grabHorizontal = true;

        // Loop thru columns and look for the ones that are
        // editable - mark them in TextData
        int[] allcols = new int[column_data.length];
        for (int i = 0; i < column_data.length; i++) {
            allcols[i] = i;
        }

        // Only editable columns get TextData. If columns 1 and 3 of 4 are editable, text_data
        // holds entries for 1 and 3, each with that column's numeric flag.
        ArrayList temp = new ArrayList();
        for (int i = 0; i < column_data.length; i++) {
            if (column_data[i].getEditable()) {
                temp.add(Integer.valueOf(i));
            }
        }

        TextData[] text_data = new TextData[temp.size()];

        for (int i = 0; i < temp.size(); i++) {
            text_data[i] =
                new TextData(((Integer) temp.get(i)).intValue(),
                             column_data[((Integer) temp
                                          .get(i)).intValue()].isNumeric());
        }

        // Setup an "editListener" for the editor
        _editListener = new TableListener(this,
                                          tree,
                                          editor,
                                          text_data,
                                          allcols);
        // This flag is only set by the five-argument createTable, and it stays set for later
        // creations.
        if (_addKeyListener) {
            _editListener.addKeyListener();
        }

        return tree;
    }

    /**
     * Update the content provider used with the viewer.
     *
     * @param content_provider The new <code>IContentProvider</code>
     */
    public void updateContentProvider(IContentProvider content_provider) {
        _contentProvider = content_provider;
        // syncExec blocks until the display thread has swapped the provider and refreshed, so this
        // may be called from a non-UI thread.
        Workbench.getInstance().getDisplay().syncExec(
                                                      new Runnable() {
                                                          public void run() {
                                                              _viewer.setContentProvider(_contentProvider);
                                                              _viewer.refresh();
                                                          }
                                                      });
    }

    /**
     * Style bits may only change while no widget exists or after it is disposed.
     */
    private void checkCompositeNotSet() {
        if (_composite != null && !_composite.isDisposed()) {
            throw new IllegalStateException("Composite currently active");
        }
    }

    public int getBaseStyle() {
        return _base_style;
    }

    public void includeBaseStyle(int base_style) {
        checkCompositeNotSet();

        _base_style |= base_style;
    }

    public void excludeBaseStyle(int base_style) {
        checkCompositeNotSet();

        // -1 ^ bits equals ~bits, so only the given bits are cleared. For example, VIRTUAL|CHECK
        // minus CHECK leaves VIRTUAL.
        _base_style &= -1 ^ base_style;
        _base_tree_style &= -1 ^ base_style;
    }

    public boolean usingAsBaseStyle(int test_style) {
        // All bits of test_style must be present. A test_style of 0 always returns true.
        return ((_base_style & test_style) == test_style);
    }

    /**
     * Create a <code>Table</code> in the <code>Composite</code>
     * specified that has the column structure with the features
     * specified by the <code>ColumnData</code>[] passed in.
     *
     * @param parent The <code>Composite</code> that the <code>Table</code>
     *                    will be created in.
     * @param column_data An array of <code>ColumnData</code>
     *                    objects that describe the <code>TableColumn</code>
     *                    objects for the <code>Table</code> created.
     * @param style The SWT style bits for the <code>Table</code>.
     * @param resize_flag If true the columns all get resized
     *                    when the <code>TableColumn</code>
     *                    objects are resized.
     * @return <code>Table</code> object created
     */
    public Table createTable(Composite parent,
                             ColumnData[] column_data,
                             int style,
                             boolean resize_flag) {

        if (_debug_progress){
            Debug.log.out("TableManager.createTable() -");
        }

        // Unlike createTree, this does not merge the tree style, so a table gets MULTI only if the
        // caller or an earlier createTree added it.
        Table table = new Table(parent, style | _base_style);
        table.addDisposeListener(this);

        _composite = table;
        table.setToolTipText("");

        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        // Get the width hints for the columns
        int[] list = new int[column_data.length];
        for (int i = 0; i < column_data.length; i++) {
            list[i] = column_data[i].getInitialSize();
        }

        // Create a column manager for the table
        _columnManager = new ColumnManager(this,
                                           column_data.length,
                                           list,
                                           resize_flag);
        // Here the settings group is set before the columns are created.
        _columnManager.setSettingsGroup(_settingsKey);
        _columnManager.createColumns(table, column_data, parent);

        if (usingAsBaseStyle(SWT.CHECK)) {
            _viewer = new CheckboxTableViewer(table);
        }
        else {
            _viewer = new TableViewer(table);
        }

        // Create the default content provider
        _contentProvider = new TableManagerContentProvider(this);
        IContentProvider cpx = _contentProvider;

        // If the table is not virtual, hand the viewer a plain structured provider
        if (!usingAsBaseStyle(SWT.VIRTUAL)) {
            // Each call looks up the provider at call time, so the wrapper follows a later
            // updateContentProvider.
            final TableManager tm = this;
            cpx = new IStructuredContentProvider() {
                    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
                        tm.getTableContentProvider().inputChanged(viewer, oldInput, newInput);
                    }
                    public void dispose() {
                        tm.getTableContentProvider().dispose();
                    }
                    public Object[] getElements(Object inputElement) {
                        return tm.getTableContentProvider().getElements(inputElement);
                    }
                };
        }

        _viewer.setContentProvider(cpx);

        // Set the label provider for the viewer
        TableManagerLabelProvider lp =
            new TableManagerLabelProvider(this);
        _viewer.setLabelProvider(lp);

        _columnManager.contentChanged();

        _composite.addListener(SWT.Selection,
                               new Listener() {
                                   public void handleEvent(Event event) {
                                       // Forward selection events to the creator
                                       _listener.handleEvent(event);
                                   }
                               });

        _composite.addListener(SWT.MouseDoubleClick,
                               new Listener() {
                                   public void handleEvent(Event event) { }
                               });

        // This cast holds because _composite was set to the table above.
        TableEditor editor = new TableEditor((Table)_composite);
        _editor = editor;
        _editor.horizontalAlignment = SWT.LEFT;
        _editor.grabHorizontal = true;

        // Loop thru columns and look for the ones that are
        // editable - mark them in TextData
        int[] allcols = new int[column_data.length];
        for (int i = 0; i < column_data.length; i++) {
            allcols[i] = i;
        }

        ArrayList temp = new ArrayList();
        for (int i = 0; i < column_data.length; i++) {
            if (column_data[i].getEditable()) {
                temp.add(Integer.valueOf(i));
            }
        }

        TextData[] text_data = new TextData[temp.size()];

        for (int i = 0; i < temp.size(); i++) {
            text_data[i] =
                new TextData(((Integer) temp.get(i)).intValue(),
                             column_data[((Integer)temp
                                          .get(i)).intValue()].isNumeric());
        }

        // Setup an "editListener" for the table viewer
        if (_pulldownColumns != null) {
            _editListener = new TableListener(this,
                                              table,
                                              editor,
                                              text_data,
                                              allcols,
                                              _pulldownColumns);
        }
        else {
            _editListener = new TableListener(this,
                                              table,
                                              editor,
                                              text_data,
                                              allcols);
        }
        if (_addKeyListener) {
            _editListener.addKeyListener();
        }

        return table;
    }

    /**
     * Create a <code>Table</code> in the <code>Composite</code>
     * specified that has the column structure with the features
     * specified by the <code>ColumnData</code>[] passed in.
     *
     * @param parent The <code>Composite</code> that the <code>Table</code>
     *                     will be created in.
     * @param column_data An array of <code>ColumnData</code>
     *                    objects that describe the <code>TableColumn</code>
     *                     objects for the <code>Table</code> created.
     * @param style The SWT style bits for the <code>Table</code>.
     * @param resize_flag If true the columns all get resized
     *                     when the <code>TableColumn</code>
     *                     objects are resized.
     * @param add_key_listener If true the key listener is added
     *                          for enter key processing.
     * @return <code>Table</code> object created
     */
    public Table createTable(Composite parent,
                             ColumnData[] column_data,
                             int style,
                             boolean resize_flag,
                             boolean add_key_listener) {
        // The flag persists, so later createTable or createTree calls also add the key listener.
        _addKeyListener = add_key_listener;
        return createTable(parent,
                           column_data,
                           style,
                           resize_flag);
    }

    /**
     * Returns the listener for the column specified, or this
     * manager if the creator supplies none.
     */
    public Listener getColumnListener(int column_index) {
        // Columns without a creator-supplied listener report to handleEvent, which tracks the
        // selected column.
        Listener listener = _listener.getColumnListener(column_index);
        return (listener == null) ? this : listener;
    }

    public String getSettingsKey() {
        return _settingsKey;
    }

    /**
     * Determine the status of editors.
     *
     * @return true all editors created are valid
     */
    public boolean validToSave() {
        return _listener.validToSave();
    }

    /**
     * Provide the tooltip text for the row and column specified.
     *
     * @return String tooltip text
     */
    public String findTooltip(Object item,
                              int column_index) {
        return _listener.getTooltip(item, column_index);
    }

    public TableManagerListener getListener() {
        return _listener;
    }

    public void updateItem(Object item) {
        // Call _viewer.update() to get SWT to refresh the item.
        _viewer.update(item, null);
    }

    /**
     * Forces the table to show the last item in the list.
     */
    public void scrollToBottom() {
        // For a tree, or an empty table, this does nothing. The last row is at index n - 1, so 20
        // rows show item 19.
        if (_composite instanceof Table) {
            Table table = (Table) _composite;
            int n = table.getItemCount();
            if (n == 0) {
                return;
            }
            table.showItem(table.getItem(n - 1));
        }
    }

    //---------------------- Column Methods and Associated Helper Methods Below ----------

    /**
     * Obtain a reference to the column manager for this <code>TableManager</code>
     * This is used to obtain <code>TableColumn</code> objects for the component
     *
     * @return the <code>ColumnManager</code> being used by the
     *         <code>TableManager</code>
     */
    public ColumnManager getColumnManager() {
        return _columnManager;
    }

    public void columnSelected(TableListener e, int i, TableItem item) {
        _listener.columnSelected(i);
    }

    public void columnModified(TableListener e, String text, int i, int j)  {
        Object item = null;
        // i is a row index, and for a tree it is a top-level item. For any other widget, a null
        // item is passed on.
        if (_composite instanceof Table) {
            item = ((Table) _composite).getItem(i).getData();
        }
        else if (_composite instanceof Tree) {
            item = ((Tree) _composite).getItem(i).getData();
        }
        _listener.textModified(item, i, j, text);
    }

    public void redrawSizedComponent() {
        _columnManager.redrawSizedComponent();
    }

    //---- TableViewer support

    public void setInput(Object[] data) {
        if (_debug_progress){
            Debug.log.out("TableManager.setInput() -");
        }

        if (_composite instanceof Table) {
            // A virtual table must know its row count before rows are requested. For example, 50
            // elements give 50 lazily filled rows.
            if (usingAsBaseStyle(SWT.VIRTUAL)) {
                ((Table) _composite).setItemCount(data.length);
            }
            ((TableManagerContentProvider) _contentProvider).setInput(data);
        }
        else {
            // Only tables support setInput. A tree, or no widget yet, throws.
            throw new UnsupportedOperationException("Not supported on this type of viewer");
        }
    }

    public StructuredViewer getViewer() {
        return _viewer;
    }

    public void addItem(Object item,
                        boolean new_item) {
        if (_contentProvider instanceof TableManagerContentProvider) {
            TableManagerContentProvider cp = (TableManagerContentProvider) _contentProvider;
            cp.addItem(item);

            // When new_item is true, an editor is opened on the added row at once.
            if (new_item) {
                _editListener.editItem(item);
            }
        }
        else {
            throw new UnsupportedOperationException("Not supported on this type of viewer");
        }
    }

    public void addItem(Object item) {
        addItem(item, true);
    }

    public void changeColumnTitle(int column_index,
                                  String title) {
        _columnManager.setColumnTitle(column_index, title);
    }

    public void removeItem(Object item) {
        if (_contentProvider instanceof TableManagerContentProvider) {
            TableManagerContentProvider cp =(TableManagerContentProvider) _contentProvider;
            cp.removeItem(item);
        }
        else {
            throw new UnsupportedOperationException("Not supported on this type of viewer");
        }
    }

    public void removeItems(Object[] item) {
        if (_contentProvider instanceof TableManagerContentProvider) {
            TableManagerContentProvider cp =(TableManagerContentProvider) _contentProvider;
            cp.removeItems(item);
        }
        else {
            throw new UnsupportedOperationException("Not supported on this type of viewer");
        }
    }

    public void replaceItem(Object old_item,Object new_item) {
        if (_contentProvider instanceof TableManagerContentProvider) {
            TableManagerContentProvider cp =(TableManagerContentProvider) _contentProvider;
            cp.replaceItem(old_item, new_item);
        }
        else {
            throw new UnsupportedOperationException("Not supported on this type of viewer");
        }
    }

    public Object getEmptyRowItem() {
        return _listener.getEmptyRowItem();
    }

    /**
     * For a tree, the column is added and redrawn, but the edit listener is not rebuilt.
     */
    public void addTableColumn(ColumnData column) {
        _columnManager.addTableColumn(column);
        _columnManager.redrawSizedComponent();
        if (_composite instanceof Table) {
            TableManagerContentProvider cp = (TableManagerContentProvider) _contentProvider;
            cp.update();
            // The table is re-read from the provider's viewer after the refresh.
            _composite = ((TableManagerContentProvider) _contentProvider).getViewer().getTable();
        }
        else if (_composite instanceof Tree) {
            return;
        }
        int number_cols = _columnManager.getNumberColumns();
        TextData[] current_data = _editListener.getEditColumnData();
        int[] current_cols = _editListener.getNotifyColumns();
        TextData[] new_text;
        // With 3 existing columns, an editable column added makes number_cols 4. It then gets
        // TextData(3, numeric), and the notify columns become {0, 1, 2, 3}.
        if (column.getEditable()) {
            new_text = new TextData[current_data.length + 1];
            System.arraycopy(current_data, 0, new_text, 0, current_data.length);
            new_text[new_text.length - 1] = new TextData(number_cols - 1, column.isNumeric());
        }
        else {
            new_text = current_data;
        }
        int[] cols = new int[current_cols.length + 1];
        for (int i = 0; i < current_cols.length; i++) {
            cols[i] = i;
        }
        cols[cols.length - 1] = number_cols - 1;
        // The old listener is disposed before its replacement is attached to the same widget and
        // editor.
        _editListener.dispose();
        _editListener = new TableListener(this, _composite, _editor, new_text, cols);
    }

    public void removeTableColumn(int column_index) {
        int i;
        _columnManager.removeTableColumn(column_index);
        int number_cols = _columnManager.getNumberColumns();
        TextData[] current_data = _editListener.getEditColumnData();
        ArrayList items = new ArrayList();
        // Notify columns are renumbered 0..n-1 after removal. For example, removing one of 4
        // columns gives {0, 1, 2}.
        int[] columns = new int [number_cols];
        for (i = 0; i < number_cols; i++) {
            columns[i] = i;
        }
        for (i = 0; i < current_data.length; i++) {
            if (current_data[i].getColumnIndex() != column_index - 1) {
                items.add(current_data[i]);
            }
        }
        TextData[] new_text = new TextData[items.size()];
        for (i = 0; i < new_text.length; i++) {
            int col = ((TextData) items.get(i)).getColumnIndex();
            new_text[i] = new TextData(col >= column_index ? col - 1 : col,
                                       ((TextData) items.get(i)).isNumeric());
        }
        _editListener.dispose();
        _editListener = new TableListener(this,
                                          _composite,
                                          _editor,
                                          new_text,
                                          columns);
        _columnManager.redrawSizedComponent();
        // This assumes the provider is a TableManagerContentProvider, as createTable guarantees.
        TableManagerContentProvider cp = (TableManagerContentProvider) _contentProvider;
        cp.update();
    }

    /**
     * Determines whether the check column is present.
     *
     */
    public void setCheckboxStyle(boolean include_check_column) {
        // This must be called before createTable or createTree, or after the widget is disposed.
        // Otherwise it throws IllegalStateException.
        if (include_check_column) {
            includeBaseStyle(SWT.CHECK);
        }
        else {
            excludeBaseStyle(SWT.CHECK);
        }
    }

    public int getSelectedColumn() {
        return _selectedColumn;
    }

    /**
     * The column manager maps the clicked column widget to its index, and the creator is told that
     * index.
     */
    public void handleEvent(Event event) {
        _selectedColumn = _columnManager.getColumn(event.widget);
        _columnManager.setColumnSelected(_selectedColumn);
        _listener.columnSelected(_selectedColumn);
    }

    public void columnDeselected() {
        // Selection is reset to the "none" value -1 and reported to the creator.
        _selectedColumn = -1;
        _listener.columnSelected(_selectedColumn);
    }

    public void keyPressed(KeyEvent e,
                           int key_code,
                           int column_index,
                           String text) {
        _listener.keyPressed(e, key_code, column_index, text);
    }

    public void keyReleased(KeyEvent e,
                            int key_code,
                            int column_index,
                            String text) {
        _listener.keyReleased(e, key_code, column_index, text);
    }

    public void columnSelected(TableListener e, int i, TreeItem item) {
        _listener.columnSelected(i);
    }

    /**
     * Invoked by the <code>TableListener</code> associated with the<code>TableManager</code>
     * whenever editing needs to know whether the cell specified is editable
     *
     * @param item the data for the row of the cell being modified
     * @param column_index the index of the cell being modified
     * @return true if the selected cell is editable
     */
    public boolean isEditable(Object item, int column_index) {
        return _listener.isEditable(item, column_index);
    }

    /**
     * Invoked by the <code>TableListener</code> associated with the<code>TableManager</code>
     * whenever editing has completed successfully
     */
    public void columnModified(TableListener e,
                               String text,
                               Object item,
                               int column_index) {
        _listener.columnModified(text, item, column_index);
    }

    public void editStarted() {
        if (_debug_progress){
            Debug.log.out("TableManager.editStarted()");
        }
        _listener.editStarted();
    }

    public void editCompleted() {
        if (_debug_progress){
            Debug.log.out("TableManager.editCompleted");
        }
        _listener.editCompleted();
    }

    /**
     * Returns the possible combo values associated with the<code>TableManager</code>
     */
    public ComboData getComboItems(int column_index, int row) {
        return _listener.getComboItems(column_index, row);
    }

    public void setSettingsKey(String key) {
        _settingsKey = key;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
     * Once our control is disposed we don't need the _columnManager
     * to keep track of things anymore.
     */
    public void widgetDisposed(DisposeEvent e) {
        // After disposal, checkCompositeNotSet passes again, so a new widget can be created with
        // changed styles.
        _columnManager.dispose();
    }

    public void resetEditListener() {
        _editListener.reset();
    }

}
