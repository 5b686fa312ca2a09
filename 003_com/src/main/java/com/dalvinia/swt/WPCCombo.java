package com.dalvinia.swt;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;

/**
 * The combo a TableListener puts into a cell for editing: a CCombo whose drop-down list can be
 * opened by the code, so that the choices show as soon as the edit starts.
 */
public class WPCCombo extends CCombo {

    public WPCCombo(Composite parent, int style) {
        super(parent, style);
    }

    /** Opens (true) or closes (false) the list of choices. */
    public void dropDown(boolean drop) {
        setListVisible(drop);
    }
}
