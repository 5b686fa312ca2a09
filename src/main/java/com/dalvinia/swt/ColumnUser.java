package com.dalvinia.swt;

import org.eclipse.swt.widgets.Listener;

/**
 * The owner of the columns a ColumnManager sizes: it hands out each column's listener and the
 * settings key under which the column sizes are saved.
 */
public interface ColumnUser extends TooltipProvider {

    /** The listener for selections on a column header, or null for none. */
    Listener getColumnListener(int column_index);

    /** The key under which the column sizes are saved in the settings. */
    String getSettingsKey();

    /** Whether the current column sizes may be saved. */
    boolean validToSave();
}
