package com.dalvinia.swt;

import java.lang.reflect.Field;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * The combo a TableListener puts into a cell for editing: a CCombo whose drop-down list can be
 * opened by the code, so that the choices show as soon as the edit starts. Its list field is the
 * drop-down list of choices, which the TableListener checks before it reads the selection.
 */
public class WPCCombo extends CCombo {

    public WPCCombo(Composite parent, int style) {
        super(parent, style);
        list = dropDownList();
    }

    /** Opens (true) or closes (false) the list of choices. */
    public void dropDown(boolean drop) {
        setListVisible(drop);
        list = dropDownList();
    }

    /** The CCombo's own list of choices; CCombo makes it again when the combo moves to another shell. */
    private List dropDownList() {
        try {
            Field field = CCombo.class.getDeclaredField("list");
            field.setAccessible(true);
            return (List) field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("CCombo has no list of choices", e);
        }
    }

    /** CCombo refuses subclasses unless this is overridden. */
    @Override
    protected void checkSubclass() {
    }

    /** The drop-down list of choices. */
    public List list;
}
