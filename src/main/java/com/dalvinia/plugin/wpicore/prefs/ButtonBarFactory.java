/*
 * Builds a vertical bar of Add and Remove buttons for a SetEditorTable. Each button label includes
 * the configured type text. Call setType and setEditableList before createButtonBar, because the
 * button listeners capture the table and type when the buttons are made. createButtonBar records
 * the new bar as the parent, so the instance-level create methods place their buttons into it.
 * Subclasses can override createButtons and createRemovableListener to change which buttons are
 * made and how the Remove button reacts.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.events.ControlSelectionEnabler;
import com.dalvinia.swt.helpers.SetEditorTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ButtonBarFactory{

    /**
     * The type is inserted into the Add and Remove labels as a message argument.
     */
    private String _type;
    private SetEditorTable _editor;

    private Composite _parent;

    private boolean _add_auto_edit; // default = false

    public void setType(String type) {
        _type = type;
    }

    public String getType() {
        return _type;
    }

    public SetEditorTable getEditableList() {
        return _editor;
    }

    public void setEditableList(SetEditorTable editor) {
        _editor = editor;
    }

    public Composite getParent() {
        return _parent;
    }

    protected void setParent(Composite parent) {
        this._parent = parent;
    }

    public Control createButtonBar(Composite parent) {

        Composite button_bar = new Composite(parent, SWT.NONE);
        // The parent is set before the buttons are created, so createAddButton and
        // createRemoveButton add to this bar rather than to the caller's composite.
        setParent(button_bar);

        RowLayout columns_layout = new RowLayout(SWT.VERTICAL);
        // With fill set, the buttons in the vertical row share the width of the widest one.
        columns_layout.fill = true;
        button_bar.setLayout(columns_layout);

        createButtons();

        return button_bar;
    }

    public void createButtons() {

        createAddButton();
        createRemoveButton();

    }

    public Button createAddButton() {
        // The table and type are read when this is called, so changing them afterwards does not
        // affect an existing button.
        return createAddButton(getParent(), getEditableList(), getType());
    }

    private static Button createAddButton(Composite parent, final SetEditorTable editor, final String type) {
        Button button = new Button(parent, SWT.PUSH);

        button.setText(TextFactory.getText("ButtonBarFactory.add", new Object[]{type}));
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Each click asks the table to create a new row.
                editor.createNewRow();
            }
        });

        return button;
    }

    public Button createRemoveButton() {

        SetEditorTable editor = getEditableList();
        Button button = ButtonBarFactory.createRemoveButton(getParent(), editor, getType());

        // The listener is made through an overridable method and attached to the table's viewer,
        // so it receives that viewer's selection changes.
        ControlSelectionEnabler listener = createRemovableListener(button);
        listener.attachTo(editor._table_manager.getViewer());

        return button;
    }

    protected ControlSelectionEnabler createRemovableListener(Button button) {
        return new ControlSelectionEnabler(button);
    }

    private static Button createRemoveButton(Composite parent, final SetEditorTable editor, final String type) {
        Button button = new Button(parent, SWT.PUSH);

        button.setText(TextFactory.getText("ButtonBarFactory.remove", new Object[]{type}));
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clicking removes whatever is currently selected in the table.
                editor.removeSelection();
            }
        });

        return button;
    }

}
