package com.dalvinia.swt;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The caller of a TableListener: it is told of cell edits, key strokes and column selections made
 * by the user, and says which cells are editable and what an edit combo offers.
 */
public interface TableUser {

    /** A cell of a table, by row index, was changed to the text. */
    void columnModified(TableListener e, String text, int row, int column);

    /** A cell of a tree, by its item, was changed to the text. */
    void columnModified(TableListener e, String text, Object item, int column);

    void editStarted();

    void editCompleted();

    void keyPressed(KeyEvent e, int row, int column, String text);

    void keyReleased(KeyEvent e, int row, int column, String text);

    boolean isEditable(Object item, int column);

    void columnSelected(TableListener e, int column, TableItem item);

    void columnSelected(TableListener e, int column, TreeItem item);

    /** The element a new, empty row stands for, or null when no row may be added. */
    Object getEmptyRowItem();

    /** The items an edit combo offers in the cell, or null for a text edit. */
    ComboData getComboItems(int column, int row);
}
