package com.dalvinia.swt;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * TableListener enables table fields to be edited. For example, the user can double click in a field 
 * in a table, change the text, hit the return key and the text in the field is changed and updated. This
 * is a more abstract implementation that just needs to be added to a Table. The TableListener class
 * keeps track of which columns are editable, and put a special TextListener on that column. The TableUser
 * interface is implemented by the caller so the caller can be notified of column changes by the user.
 * 
 * The TableListener class keeps information about the table, and uses a TableEditor to replace a cell in
 * a column with a text box, when the user double clicks on it. When the user hits the return key or the
 * text box loses focus, this class notifies the caller, by sending columnModified. The class keeps track
 * of which columns are editable so the caller doesn't have to.
 */
public class TableListener {

    /**
     * column info for finding the next editable cell
     */
    private class ColumnInfo {
        /**
         * Holds a TableItem or a TreeItem; callers cast it back to match the findNextEditCell
         * overload in use.
         */
        private Object _item;
        private int    _columnIndex;
        private int    _rowIndex;

        public ColumnInfo() {
        }

        public Object getItem() {
            return _item;
        }

        public int getColumnIndex() {
            return _columnIndex;
        }

        public int getRowIndex() {
            return _rowIndex;
        }

        public void setItem(Object item) {
            _item = item;
        }

        public void setIndex(int columnIndex) {
            _columnIndex = columnIndex;
        }

        public void setRowIndex(int rowIndex) {
            _rowIndex = rowIndex;
        }

    }

    /**
     * Listens to a focus lost event of a text box. To be added dynamically to a text control
     */
    public class TextListener
        implements Listener, KeyListener {
        private ValidatedText _text;
        private WPCCombo      _combo;
        private TableItem     _tableItem  = null;
        private TreeItem      _treeItem   = null;
        private int           _columnIndex;
        private int           _rowIndex;
        private TextListener  _this       = this;
        private TableListener _tableListener;

        /**
         * Creates a listener for the text control. The item and columnIndex are the column and the row where
         * the listener is placed. The listener is notified when the text box loses focus, or traversal key
         * was pressed. This causes the text control to be disposed, and the text to be added to the table.
         * 
         * @param text txt we want to put in the tableitem, must not be disposed
         * @param item the item the listener is added to
         * @param columnIndex the column in the item that we are changing
         */
        public TextListener(TableListener tableListener, ValidatedText text, TableItem item, int columnIndex, int rowIndex) {
            _tableItem = item;
            _tableListener = tableListener;
            _text = text;
            _columnIndex = columnIndex;
            _rowIndex = rowIndex;
            // The same flag decides later whether the key listener is removed, so it should not
            // change while this editor is open.
            if (_addKeyListener) {
                _text.addKeyListener(_this);
                if (_debug_progress) {
                    Debug.log.out("TextListener() - added keyListener");
                }
            }
        }

        /**
         * create a listener for the wpccombo in a tableItem
         * @param combo
         * @param item
         * @param columnIndex
         * @param rowIndex
         */
        public TextListener(TableListener tableListener, WPCCombo combo, TableItem item, int columnIndex, int rowIndex) {
            _tableItem = item;
            _tableListener = tableListener;
            _text = null;
            _combo = combo;
            _columnIndex = columnIndex;
            _rowIndex = rowIndex;
        }

        /**
         * Create a listener for the edit control in a treeItem
         * @param text text
         * @param item item
         * @param columnIndex column index
         * @param rowIndex row index
         */
        public TextListener(TableListener tableListener, ValidatedText text, TreeItem item, int columnIndex, int rowIndex) {
            _treeItem = item;
            _tableListener = tableListener;
            _text = text;
            _columnIndex = columnIndex;
            _rowIndex = rowIndex;
            if (_addKeyListener) {
                _text.addKeyListener(_this);
                if (_debug_progress) {
                    Debug.log.out("TextListener() - added keyListener");
                }
            }
        }

        /**
         * Commits on FocusOut and on Return. Text values are trimmed, and combos commit their
         * selected entry. Return on a table item also opens an editor on the next edit cell.
         */
        public void handleEvent(Event event) {
            if (_debug_progress) {
                Debug.log.out("TextListener.handleEvent() ");
            }
            switch (event.type) {
            case SWT.FocusOut:
                // commit the edited text to the item
                if (_debug_progress) {
                    Debug.log.out("  - updating column " + _columnIndex);
                }
                // Stays empty unless a text or combo supplies a value.
                String newText = new String();

                if (_text != null) {
                    // Nothing is committed once the editor control is gone.
                    if (_text.isDisposed()) {
                        return;
                    }
                    newText = _text.getText().trim();
                    _text.dispose();
                }
                if (_combo != null) {
                    // The combo is read only while it and its list are still alive.
                    if (_combo.isDisposed() || _combo.list == null || _combo.list.isDisposed()) {
                        return;
                    }
                    newText = _combo.getItem(_combo.getSelectionIndex());
                    _combo.dispose();
                }
                // Table items are checked for disposal before being written; tree items are
                // written whenever one is set.
                if (_tableItem != null && !_tableItem.isDisposed()) {
                    _tableItem.setText(_columnIndex, newText);
                    // Table edits report the row index, while tree edits report the TreeItem
                    // instead.
                    _user.columnModified(_tableListener, newText, _rowIndex, _columnIndex);
                    _user.editCompleted();
                } else if (_treeItem != null) {
                    _treeItem.setText(_columnIndex, newText);
                    _user.columnModified(_tableListener, newText, _treeItem, _columnIndex);
                    _user.editCompleted();
                }
                if (_debug_progress) {
                    Debug.log.out("  - columnModified, text disposed");
                }

                break;
            case SWT.Traverse:
                switch (event.detail) {
                // Escape skips the commit and disposes the editor with its listeners removed.
                case SWT.TRAVERSE_ESCAPE:
                    dispose();
                    break;
                case SWT.TRAVERSE_RETURN: {
                    // commit the changes
                    newText = new String();
                    if (_text != null) {
                        newText = _text.getText().trim();
                    } else {
                        if (_combo.isDisposed() || _combo.list == null || _combo.list.isDisposed()) {
                            return;
                        }
                        newText = _combo.getItem(_combo.getSelectionIndex());
                    }
                    if (_tableItem != null) {
                        _tableItem.setText(_columnIndex, newText);
                        if (_debug_progress) {
                            Debug.log.out("  - column modified " + _columnIndex);
                        }
                        _user.columnModified(_tableListener, newText, _rowIndex, _columnIndex);
                        if (_text != null) {
                            // The listeners come off before the control is disposed after the
                            // switch, so a FocusOut raised while it is torn down cannot commit
                            // this cell a second time.
                            _text.removeListener(SWT.FocusOut, _this);
                            _text.removeListener(SWT.Traverse, _this);
                            if (_debug_progress) {
                                Debug.log.out("  - FocusOut, Traverse listeners removed");
                            }
                            if (_addKeyListener) {
                                _text.removeKeyListener(_this);
                                if (_debug_progress) {
                                    Debug.log.out("  - keyListener removed");
                                }
                            }
                        } else if (_combo != null) {
                            _combo.removeListener(SWT.FocusOut, _this);
                            _combo.removeListener(SWT.Traverse, _this);
                        }
                        // find the next edit cell in the row
                        ColumnInfo info = _tableListener.findNextEditCell(_rowIndex, _tableItem, _columnIndex, getEditColumns());
                        if (info != null) {
                            // if column is also a pulldown, then use a combo
                            boolean pulldownFound = false;
                            for (int i = 0; i < _pulldownCols.length; i++) {
                                if (_pulldownCols[i] == info.getColumnIndex()) {
                                    pulldownFound = true;
                                }
                            }

                            // A column listed both as pulldown and as edit column gets a combo, in
                            // the same order as the double-click path.
                            if (pulldownFound == false) {
                                // no pulldown, use a text listener
                                ValidatedText text = new ValidatedText(_composite, SWT.NONE);
                                // set to numeric if column says so
                                for (int i = 0; i < _editCols.length; i++) {
                                    if (_editCols[i].getColumnIndex().intValue() == info.getColumnIndex()
                                        && _editCols[i].isNumeric()) {
                                        text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                                        break;
                                    }
                                }
                                // we have a column, create the text listener on this next column
                                if (_debug_progress) {
                                    Debug.log.out("  - creating listener for row: " + info.getRowIndex() + " column: "
                                                  + info.getColumnIndex());
                                }

                                _tableListener.createTextListener(text, info.getColumnIndex(), (TableItem)info.getItem(), info
                                    .getRowIndex());
                            } else { // else we create a listener for the pulldown combo
                                // a simple pulldown needed in this column
                                WPCCombo combo = new WPCCombo(_composite, SWT.NONE);
                                // we have a column, create the text listener on this next column
                                if (_debug_progress) {
                                    Debug.log.out("  - creating listener for row: " + info.getRowIndex() + " column: "
                                                  + info.getColumnIndex());
                                }

                                _tableListener.createComboListener(combo, info.getColumnIndex(), (TableItem)info.getItem(), info.getRowIndex());
                            }
                        } else {
                            // -- all done
                            _user.editCompleted();
                        }
                    } else if (_treeItem != null) {
                        _treeItem.setText(_columnIndex, newText);
                        if (_debug_progress) {
                            Debug.log.out("  - column modified " + _columnIndex);
                        }
                        _user.columnModified(_tableListener, newText, _treeItem, _columnIndex);
                        // Tree editors are always text controls, so _text is set here.
                        _text.removeListener(SWT.FocusOut, _this);
                        _text.removeListener(SWT.Traverse, _this);
                        if (_debug_progress) {
                            Debug.log.out("  - FocusOut, Traverse listeners removed");
                        }
                        if (_addKeyListener) {
                            _text.removeKeyListener(_this);
                            if (_debug_progress) {
                                Debug.log.out("  - keyListener removed");
                            }
                        }

                        // -- find the next edit cell in the column
                        ColumnInfo info = _tableListener.findNextEditCell(_rowIndex, _treeItem, _columnIndex, getEditColumns());
                        if (info != null) {
                            // no pulldowns, use a text listener
                            ValidatedText text = new ValidatedText(_composite, SWT.NONE);
                            // set to numeric if column says so
                            for (int i = 0; i < _editCols.length; i++) {
                                if (_editCols[i].getColumnIndex().intValue() == info.getColumnIndex()
                                    && _editCols[i].isNumeric()) {
                                    text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                                    break;
                                }
                            }
                            // we have a column, create the text listener on this column
                            if (_debug_progress) {
                                Debug.log.out("  - creating listener for row: " + info.getRowIndex() + " column: "
                                              + info.getColumnIndex());
                            }

                            _tableListener.createTextListener(text, info.getColumnIndex(), (TreeItem)info.getItem(), info
                                .getRowIndex());
                        }
                    }
                    break;
                }
                // Other traversal keys, such as Tab, return before doit is cleared and are left to
                // SWT's normal handling.
                default:
                    return;
                }
                if (_text != null && !_text.isDisposed()) {
                    _text.dispose();
                } else if (_combo != null && !_combo.isDisposed()) {
                    _combo.dispose();
                }
                if (_debug_progress) {
                    Debug.log.out("  - text disposed");
                }
                // Cancelling the traversal keeps Return and Escape from being handled further, for
                // example by a default button of the shell.
                event.doit = false;
                break;
            }
        }
        /**
         * Removes this listener from its control before disposing it, so no FocusOut commit
         * follows. A repeated call does nothing more because each control is checked with
         * isDisposed.
         */
        public void dispose() {
            if (_text != null && !_text.isDisposed()) {
                _text.removeListener(SWT.FocusOut, _this);
                _text.removeListener(SWT.Traverse, _this);
                if (_debug_progress) {
                    Debug.log.out("TextListener.dispose() - removed FocusOut, Traverse listeners");
                }
                if (_addKeyListener) {
                    _text.removeKeyListener(_this);
                    if (_debug_progress) {
                        Debug.log.out("TextListener.dispose() - removed keyListener");
                    }
                }
                _text.dispose();
            }
            if (_combo != null && !_combo.isDisposed()) {
                _combo.removeListener(SWT.FocusOut, _this);
                _combo.removeListener(SWT.Traverse, _this);
                if (_debug_progress) {
                    Debug.log.out("TextListener.dispose() - removed FocusOut, Traverse listeners");
                }
                _combo.dispose();
            }

        }

        /**
         * Registered only on text controls and only when addKeyListener() was called before this
         * editor was created, so _text is set here.
         */
        public void keyPressed(KeyEvent event) {
            String text = _text.getText().trim();
            _user.keyPressed(event, _rowIndex, _columnIndex, text);
        }

        public void keyReleased(KeyEvent event) {
            String text = _text.getText().trim();
            _user.keyReleased(event, _rowIndex, _columnIndex, text);
        }

    }

    /**
     * Listens to a double click on a table cell. To be added dynamically to a table
     */
    private class SelectionListener
        implements Listener {

        public SelectionListener() {
        }

        public void handleEvent(Event event) {
            if (_composite instanceof Tree) {
                handleTreeEvent(event);
                return;
            }
            // we know it is a table

            // create and add the text listener only to the cell double clicked in the row,
            // stop at the first row that is no longer visible

            Rectangle clientArea = _composite.getClientArea();
            Point pt = new Point(event.x, event.y);
            Table table = (Table)_composite;
            // Rows are scanned from the first visible one. A row with no cell intersecting the
            // client area ends the scan, so clicks are matched only against visible rows.
            int index = table.getTopIndex();
            while (index < table.getItemCount()) {
                boolean visible = false;
                final TableItem item = table.getItem(index);
                if (item.isDisposed()) {
                    return;
                }
                for (int i = 0; i < table.getColumnCount(); i++) {
                    Rectangle rect = item.getBounds(i);
                    if (rect.contains(pt)) {
                        final int column = i;

                        // is this column a pulldown?
                        for (int j = 0; j < _pulldownCols.length; j++) {
                            if (_pulldownCols[j] == i) {
                                final WPCCombo combo = new WPCCombo(table, SWT.NONE);
                                if (_user.isEditable(item, column)) {
                                    createComboListener(combo, column, item, index);
                                    _user.editStarted();
                                    if (_debug_progress) {
                                        Debug.log.out("SelectionListener.handleEvent() - created ComboListener");
                                    }
                                } else {
                                    combo.dispose();
                                }
                                return;
                            }
                        }

                        // if this column is editable, create a text listener
                        for (int j = 0; j < _editCols.length; j++) {
                            if (_editCols[j].getColumnIndex().intValue() == i) {
                                // TextListener
                                final ValidatedText text = new ValidatedText(table, SWT.NONE);

                                if (_editCols[j].isNumeric()) {
                                    text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                                }
                                if (_user.isEditable(item, column)) {
                                    createTextListener(text, column, item, index);
                                    _user.editStarted();
                                    if (_debug_progress) {
                                        Debug.log.out("SelectionListener.handleEvent() - created TextListener");
                                    }
                                } else {
                                    text.dispose();
                                }
                                return;
                            } // if columns match
                        } // for edit columns
                        // this works for both editables and services - columns can check to see
                        // if they are editable or not
                        for (int j = 0; j < _notifyCols.length; j++) {
                            if (_notifyCols[j] == i) {
                                if (_debug_progress) {
                                    Debug.log.out("Listener.handleEvent() - column Selected " + i);
                                }
                                _user.columnSelected(_this, column, item);
                                return;
                            }
                        }

                    } // if point in rectangle
                    // Any cell of the row that overlaps the client area marks the row visible; the
                    // flag starts false for every row.
                    if (!visible && rect.intersects(clientArea)) {
                        visible = true;
                    }

                } // for column

                if (!visible) {
                    return;
                }
                index++;
            }

        }

        /**
         * Tree Event - create an edit box for the double clicked cell if its column is editable,
         * otherwise notify the user if the column is a notify column.
         */
        public void handleTreeEvent(Event event) {
            Point pt = new Point(event.x, event.y);
            Tree tree = (Tree)_composite;
            // getItem(Point) hit-tests the tree directly, so no row walk as in the table path is
            // needed.
            TreeItem treeItem = tree.getItem(pt);
            if (treeItem == null || treeItem.isDisposed()) {
                return;
            }
            // find the column, if any
            for (int i = 0; i < tree.getColumnCount(); i++) {
                Rectangle rect = treeItem.getBounds(i);
                if (rect.contains(pt)) {
                    final int column = i;
                    // add the selection listener only if the column is editable
                    for (int j = 0; j < _editCols.length; j++) {
                        if (_editCols[j].getColumnIndex().intValue() == i) {
                            final ValidatedText text = new ValidatedText(tree, SWT.NONE);
                            if (_editCols[j].isNumeric()) {
                                text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                            }
                            if (_user.isEditable(treeItem, column)) {
                                // create the editor, put it in a tree
                                // we add a listener to the editor
                                createTextListener(text, column, treeItem, -1); // -1, distinguish that we are editing a tree
                                if (_debug_progress) {
                                    Debug.log.out("Listener.handleEvent() - creating listener for column: " + column);
                                }
                            } else {
                                text.dispose();
                            }
                            return;
                        }
                    }
                    // this works for both editables and services - columns can check to see
                    // if they are editable or not
                    for (int j = 0; j < _notifyCols.length; j++) {
                        if (_notifyCols[j] == i) {
                            if (_debug_progress) {
                                Debug.log.out("Listener.handleEvent() - column Selected " + i);
                            }
                            _user.columnSelected(_this, column, treeItem);
                            return;
                        }
                    }

                } // if a column in the tree matches
            }
        }

        /**
         * Called when TableListener is going away.
         */
        public void dispose() {
            // Ends any open editor without committing its text.
            if (_textListener != null) {
                _textListener.dispose();
            }

            _textListener = null;
        }

    }

    /**
     * Finds the cell that Return moves to. This is the next edit column on the same row, else the
     * first edit column of the next row, else the first edit column of an empty row supplied by
     * the user. Returns null when editColumns is empty or no such cell exists. Requires the
     * composite to be a Table.
     */
    private ColumnInfo findNextEditCell(int index, TableItem item, int columnIndex, int[] editColumns) {
        if (_debug_progress) {
            Debug.log.out("TableListener.findNextEditCell() - ");
        }
        // look in the row first for another edit column
        boolean found = false;
        boolean foundLast = false;
        ColumnInfo info = new ColumnInfo();
        // Column 0 stays the default until a real edit column is found.
        info.setIndex(0);
        if (editColumns.length <= 0) {
            if (_debug_progress) {
                Debug.log.out("   no next edit cell");
            }
            return null;
        }
        // Picks the edit column that follows the first entry at or after columnIndex, and assumes
        // editColumns is in ascending order. With {1, 3, 5} and columnIndex 3, entry 3 sets
        // foundLast and 5 is returned. With columnIndex 5 nothing follows, so the search moves on
        // to the next row.
        for (int i = 0; i < editColumns.length && found == false; i++) {
            if (editColumns[i] >= columnIndex) {
                if (foundLast) {
                    found = true;
                    info.setIndex(editColumns[i]);
                }
                foundLast = true;
            }
        }
        if (found) {
            info.setItem(item);
            info.setRowIndex(index);
            if (_debug_progress) {
                Debug.log.out("   next edit cell on same row, index= " + index);
            }
            return info;
        }

        // see if there is another row.
        Table table = (Table)_composite;
        found = false;
        TableItem[] items = table.getItems();
        int i = 0;
        // The loop increments i once more after the match, before the condition stops it, so i
        // ends one past the current row. A match at index 2 leaves i at 3, which is the row that
        // receives the edit.
        for (i = 0; i < items.length && found == false; i++) {
            if (items[i] == item) {
                found = true;
            }
        }
        if (found) {
            // When the current row is the last one, or was not found, i equals items.length and
            // the search falls through to the empty-row step.
            if (i < items.length) {

                info.setItem(table.getItem(i));
                info.setRowIndex(i);
                // find the column to put the cursor in
                info.setIndex(editColumns[0]);
                if (_debug_progress) {
                    Debug.log.out("   next edit cell on row " + i + ", index= " + editColumns[0]);
                }
                return info;
            }
        }

        // this is the last row, add an empty row if the user supplies one
        Object o = _user.getEmptyRowItem();

        // The empty row is added only when the user is a TableManager. The row is then located in
        // the table by comparing getData with this same object by identity, not equals.
        if (o != null) {
            if (_user instanceof TableManager) {
                ((TableManager)_user).addItem(o);
            }

            // find the new row and go to its first edit column
            TableItem[] tableItems = table.getItems();
            found = false;
            i = 0;
            TableItem newItem = null;
            for (i = 0; i < tableItems.length && found == false; i++) {
                if ( tableItems[i].getData() == o ) {
                    found = true;
                    info.setRowIndex(i);
                    newItem = tableItems[i];
                }
            }
            if (found) {
                info.setItem(newItem);
                // find the column to put the cursor in
                info.setIndex(editColumns[0]);

                // select the item above the new row
                if (i - 1 >= 0) {
                    table.setSelection(i - 1);
                }
                if (_debug_progress) {
                    Debug.log.out("   next edit cell on row " + info.getRowIndex() + ", index= " + info.getColumnIndex());
                }
                return info;
            }

        }

        return null;
    }

    /**
     * not implemented for trees, always returns null
     */
    private ColumnInfo findNextEditCell(int index, TreeItem item, int columnIndex, int[] editColumns) {
        return null;
    }

    private final SelectionListener listener;

    private TextListener            _textListener;
    private final int[]             _notifyCols;                          // notify on any mouse click above these columns
    private Composite               _composite;
    private final TextData[]        _editCols;
    private final TableListener     _this;
    /**
     * Empty by default, so tables without pulldowns skip every combo check.
     */
    private int[]                   _pulldownCols     = new int[0];
    public final ControlEditor      editor;                              // either a treeEditor or a table editor
    public final TableUser          _user;
    private boolean                 _addKeyListener   = false;

    /**
     * Read once, when the class is loaded.
     */
    public static boolean           _debug_progress   = DebugProperties.getDebugState("TableListener.progress");

    /**
     * Add a listener to a column for the ability to have an editable column.
     * @param composite must be either a tree or table
     * @param notifyCols the notification columns
     * @param editCols the columns that can be edited
     * @param pulldownCols columns that are pulldowns
     */
    public TableListener(TableUser user, Composite composite, ControlEditor editor, TextData[] editCols, int[] notifyCols,
        int[] pulldownCols) {
        this(user, composite, editor, editCols, notifyCols);
        // Assigned after the other constructor has registered the double-click listener. Must not
        // be null, since the click and Return paths loop over it.
        _pulldownCols = pulldownCols;
    }

    /**
     * generate the table listener using a table or a tree
     * @param composite cannot be null
     * @param editCols the edit columns, cannot be null
     * @param notifyCols the notification columns, cannot be null
     */
    public TableListener(TableUser user, Composite composite, ControlEditor editor, TextData[] editCols, int[] notifyCols) {
        _this = this;
        this.editor = editor;
        _user = user;
        _composite = composite;
        _editCols = editCols;
        _notifyCols = notifyCols;
        if (_debug_progress) {
            Debug.log.out("TableListener() - notifyCols: ");
            for (int i = 0; i < _notifyCols.length; i++) {
                Debug.log.out("   " + _notifyCols[i]);
            }
            Debug.log.out("TableListener() - editCols: ");
            for (int i = 0; i < _editCols.length; i++) {
                Debug.log.out("   " + _editCols[i]);
            }
        }
        listener = new SelectionListener();
        // add the listener to the composite
        composite.addListener(SWT.MouseDoubleClick, listener);
    }

    private void createComboListener(WPCCombo combo, int columnIndex, TableItem item, int rowIndex) {
        _textListener = new TextListener(this, combo, item, columnIndex, rowIndex);
        if (_debug_progress) {
            Debug.log.out("TableListener.createComboListener() - created combo listener for column: " + columnIndex + " on row: "
                          + rowIndex);
        }
        // The editor must be a TableEditor here; this path serves tables only.
        TableEditor tableEditor = (TableEditor)editor;
        tableEditor.setEditor(combo, item, columnIndex);

        setupCombo(combo, columnIndex, rowIndex);
    }

    private void createTextListener(ValidatedText text, int columnIndex, TableItem item, int rowIndex) {
        // An already disposed control gets no listener, and _textListener is left as it was.
        if (text.isDisposed()) {
            return;
        }
        _textListener = new TextListener(this, text, item, columnIndex, rowIndex);
        if (_debug_progress) {
            Debug.log.out("TableListener.createTextListener() - created table listener for column: " + columnIndex + " on row: "
                          + rowIndex);
        }
        TableEditor tableEditor = (TableEditor)editor;
        tableEditor.setEditor(text, item, columnIndex);

        String initialText = item.getText(columnIndex);

        /*
         * If the text has been disposed meanwhile, remove the listeners, don't set the text, and return.
         */
        if (text.isDisposed()) {
            _textListener.dispose();
            _textListener = null;
            return;
        }
        setupText(text, initialText);
    }

    private void createTextListener(ValidatedText text, int columnIndex, TreeItem item, int rowIndex) {
        if (text.isDisposed()) {
            return;
        }
        _textListener = new TextListener(this, text, item, columnIndex, rowIndex);
        if (_debug_progress) {
            Debug.log.out("TableListener.createTextListener() - created tree listener for column: " + columnIndex + " on row: "
                          + rowIndex);
        }
        TreeEditor treeEditor = (TreeEditor)editor;
        treeEditor.setEditor(text, item, columnIndex);

        String initialText = item.getText(columnIndex);

        /*
         * If the text has been disposed meanwhile, remove the listeners, don't set the text, and return.
         */
        if (text.isDisposed()) {
            _textListener.dispose();
            _textListener = null;
            return;
        }
        setupText(text, initialText);
    }

    /**
     * set up the text listener
     * 
     * @param text
     * @param initialText
     */
    private void setupText(ValidatedText text, String initialText) {
        // Events go to the current _textListener, so it must be assigned before this is called.
        text.addListener(SWT.FocusOut, _textListener);
        text.addListener(SWT.Traverse, _textListener);
        if (_debug_progress) {
            Debug.log.out("TableListener.setupText() - added FocusOut and Traverse listener");
        }

        // Values shorter than 10 characters get a fixed width of 100 pixels, keeping the client
        // area height. For example, "abc" (3 characters) gives a box 100 pixels wide.
        if (initialText.length() < 10) {
            text.setSize(100, text.getClientArea().height);
        }
        text.setText(initialText);
        // selectAll lets typing replace the old value. The focus matters because losing it later
        // is what commits the edit.
        text.selectAll();
        text.setFocus();
    }

    /**
     * set the combo listener up  
     * 
     * @param combo
     * @param columnIndex
     * @param rowIndex
     */
    private void setupCombo(WPCCombo combo, int columnIndex, int rowIndex) {
        combo.addListener(SWT.FocusOut, _textListener);
        combo.addListener(SWT.Traverse, _textListener);
        if (_debug_progress) {
            Debug.log.out("TableListener.setupCombo() - added FocusOut and Traverse listener");
        }

        // Choices are added in the order getComboItems returns them.
        ComboData data = _user.getComboItems(columnIndex, rowIndex);
        String[] items = data.getItems();
        // add all of the choices to the items in the combo
        for (int i = 0; i < items.length; i++) {
            combo.add(items[i]);
        }

        // selected item choice
        combo.select(combo.indexOf(data.getSelection()));
        combo.setFocus();
        // Not editable, so only one of the listed choices can be committed.
        combo.setEditable(false);
        // show the combo
        combo.dropDown(true);

    }

    /**
     * Adds KeyListener to text created when cell is clicked
     */
    public void addKeyListener() {
        // Takes effect for editors created after the call; an editor already open keeps its
        // listeners.
        _addKeyListener = true;
    }

    /**
     * Removing the double-click listener stops new editors from being opened on the composite.
     */
    public void dispose() {
        listener.dispose();
        if (_textListener != null) {
            _textListener.dispose();
        }
        _textListener = null;
        _composite.removeListener(SWT.MouseDoubleClick, listener);
        if (_debug_progress) {
            Debug.log.out("TableListener.dispose() - removed MouseDoubleClick listener");
        }
    }

    public int[] getEditColumns() {
        // Follows the order of editCols; findNextEditCell relies on that order being ascending.
        int[] cols = new int[_editCols.length];
        for (int i = 0; i < _editCols.length; i++) {
            cols[i] = _editCols[i].getColumnIndex();
        }
        return cols;
    }

    public TextData[] getEditColumnData() {
        return _editCols;
    }

    public int[] getNotifyColumns() {
        return _notifyCols;
    }

    /**
     * edit the item in the first edit column, as if the user had double clicked on it.
     *
     * @param data item to edit
     */
    public void editItem(Object data) {
        // stop any edit in progress
        if (_textListener != null ) {
            _textListener.dispose();
        }
        _textListener = null;

        final int columnIndex;
        if ( _editCols.length > 0) {
            // Only the first edit column is opened, whatever its position in the table.
            columnIndex = _editCols[0].getColumnIndex();
        } else {
            return;
        }
        if (_composite instanceof Table) {
            int index = 0;
            Table table = (Table)_composite;
            TableItem item = null;
            // Rows are searched from the bottom and matched by identity of getData, so the lowest
            // matching row wins.
            for (int i = table.getItemCount() - 1; i >= 0; i--) {
                if (table.getItem(i).getData() == data) {
                    item = table.getItem(i);
                    index = i;
                    break;
                }
            }
            if (item != null) {
                ValidatedText text = new ValidatedText(table, SWT.NONE);
                for (int i = 0; i < _editCols.length; i++) {
                    if( _editCols[i].getColumnIndex().intValue() == columnIndex && _editCols[i].isNumeric() ) {
                        text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                        break;
                    }
                }
                createTextListener(text, columnIndex, item, index);
                _user.editStarted();
            }
        } else if (_composite instanceof Tree) {
            Tree tree = (Tree)_composite;
            TreeItem item = null;
            TreeItem[] treeItems = tree.getItems();
            int index = 0;
            // Only top-level tree items are compared, by their text against data.toString(); with
            // duplicates the last match is used.
            for (int i = 0; i < treeItems.length; i++) {
                if (treeItems[i].getText().equals(data.toString())) {
                    item = treeItems[i];
                    index = i;
                }
            }
            if (item != null) {
                ValidatedText text = new ValidatedText(tree, SWT.NONE);
                for (int i = 0; i < _editCols.length; i++) {
                    if( _editCols[i].getColumnIndex().intValue() == columnIndex && _editCols[i].isNumeric() ) {
                        text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                        break;
                    }
                }
                createTextListener(text, columnIndex, item, index);
            }
        }

    }

    /**
     * Reset the table listener, finish editing what is going on, if anything
     */
    public void reset() {
        if (_debug_progress) {
            Debug.log.out("TableListener.reset()");
        }

        if (_textListener != null) {
            if (_debug_progress) {
                Debug.log.out("   - disposing text listener");
            }
            _textListener.dispose();
        }
    }

}
