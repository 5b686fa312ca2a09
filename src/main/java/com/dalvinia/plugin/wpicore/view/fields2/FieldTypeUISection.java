/*
 * Builds the "field types" page of the viewer customization dialog and moves its state to and from
 * FieldViewerCustomizeData. createSection creates a filter checkbox, one checkbox per entry of
 * _types inside a group, and a show-unparsed checkbox. It must run before readFromCustomData or
 * saveToCustomData, which use those widgets. The class listens to the filter checkbox so that
 * toggling it enables or disables the type checkboxes.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class FieldTypeUISection implements CustomizeDialogUISection, SelectionListener {

    private Button _enabled;
    private Button _show_unparsed;
    /**
     * Index-aligned with _types: _buttons[i] is the checkbox for _types[i], which getButton and
     * saveToCustomData rely on.
     */
    private Button _buttons[];

    public String getName() {
        return TextFactory.getText("Field_Types");
    }

    public Control createSection(Composite parent) {

        Composite root = new Composite(parent, SWT.NONE);
        root.setLayout(new GridLayout(1, false));
        root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        _enabled = new Button(root, SWT.CHECK);
        _enabled.setText(TextFactory.getText("FieldTypeUISection.Filter_fields_by_type"));
        _enabled.addSelectionListener(this);

        Group group = new Group(root, SWT.SHADOW_ETCHED_IN);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Four equal-width columns, so the ten types fall into rows of 4, 4 and 2.
        group.setLayout(new GridLayout(4, true));
        group.setText(TextFactory.getText("FieldTypeUISection.Field_types"));

        // _types is declared at the bottom of the class but is set by its field initializer during
        // construction, so it is filled before any method runs.
        _buttons = new Button[_types.length];
        for (int i = 0; i < _types.length; i++) {
            _buttons[i] = new Button(group, SWT.CHECK);
            _buttons[i].setText(_types[i].toString());
        }

        _show_unparsed = new Button(root, SWT.CHECK);
        _show_unparsed.setText(TextFactory.getText("FieldTypeUISection.show_unparsed"));

        return root;
    }

    public void readFromCustomData(CustomizeData customizeData) {

        _enabled.setSelection(((FieldViewerCustomizeData) customizeData).getFieldData().isFilterByType());

        FieldType types[] = ((FieldViewerCustomizeData) customizeData).getFieldData().getTypes();

        // Clears every checkbox first so types absent from the stored data end up unchecked.
        for (int i = 0; i < _buttons.length; i++) {
            _buttons[i].setSelection(false);
        }

        if (types != null && types.length != 0) {
            for (int i = 0; i < types.length; i++) {
                // A stored type missing from _types has no checkbox, so it is skipped here and
                // dropped the next time the section is saved.
                Button button = getButton(types[i]);
                if (button != null) {
                    button.setSelection(true);
                }
            }
            // Runs only when stored types exist; with an empty or null list the type checkboxes
            // keep their current enabled state.
            enableButtons();
        }

        _show_unparsed.setSelection(((FieldViewerCustomizeData) customizeData).getFieldData().isShowUnparsedBodies());
    }

    private Button getButton(FieldType type) {
        for (int i = 0; i < _types.length; i++) {
            if (type.equals(_types[i])) {
                return _buttons[i];
            }
        }
        return null;
    }

    private void enableButtons() {
        for (Button b : _buttons) {
            b.setEnabled(_enabled.getSelection());
        }
    }

    public void saveToCustomData(CustomizeData customizeData) {

        List<FieldType> list = new ArrayList<FieldType>();

        // Writes the checked types in _types order, giving an empty array when none is checked;
        // the filter flag is saved separately, so types persist even while filtering is off.
        for (int i = 0; i < _buttons.length; i++) {
            if (_buttons[i].getSelection()) {
                list.add(_types[i]);
            }
        }

        ((FieldViewerCustomizeData) customizeData).getFieldData().setTypes(
            list.toArray(new FieldType[list.size()]));
        ((FieldViewerCustomizeData) customizeData).getFieldData().setFilterByType(_enabled.getSelection());
        ((FieldViewerCustomizeData) customizeData).getFieldData().setShowUnparsedBodies(_show_unparsed.getSelection());
    }

    public void columnVisibilityChanged(List<XViewerColumn> visibleColumns, List<XViewerColumn> hiddenColumns) {
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Only the filter checkbox registers this listener, so this keeps the type checkboxes enabled
     * exactly when filtering is selected.
     */
    public void widgetSelected(SelectionEvent e) {
        enableButtons();
    }

    /**
     * Fixed order of the selectable types, which also sets the checkbox order in the group.
     */
    private FieldType[] _types = new FieldType[] {
        FieldType.FormField,
        FieldType.QueryParameter,
        FieldType.UserDefined,

        FieldType.FileUpload,
        FieldType.MessageBody,
        FieldType.UrlPathSegment,

        FieldType.Header,
        FieldType.HostPort,
        FieldType.JSON,
        FieldType.XML
    };
}
