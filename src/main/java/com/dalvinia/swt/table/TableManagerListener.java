package com.dalvinia.swt.table;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Listener;

import com.dalvinia.swt.ComboData;

/**
 * The content and the edit rules behind a TableManager: the rows, the text, image, colours and
 * tooltip of each cell, and the notifications of the user's edits.
 */
public interface TableManagerListener extends Listener {

    Object[] getElements();

    void initializeItem(Object element);

    String getText(Object element, int column_index);

    Image getImage(Object element, int column_index);

    RGB getForeground(Object element, int column_index);

    RGB getBackground(Object element, int column_index);

    String getTooltip(Object element, int column_index);

    Listener getColumnListener(int column_index);

    boolean isEditable(Object element, int column_index);

    ComboData getComboItems(int column_index, int row);

    Object getEmptyRowItem();

    void columnSelected(int column_index);

    void columnModified(String text, Object element, int column_index);

    void textModified(Object element, int row, int column, String text);

    void keyPressed(KeyEvent e, int row, int column, String contents);

    void keyReleased(KeyEvent e, int row, int column, String contents);

    void editStarted();

    void editCompleted();

    boolean validToSave();
}
