/*
 * Lets the user pick a row count and a column count, plus a save-as-default choice, in a
 * title-area dialog. The constructor stores the starting counts, createDialogArea loads them into
 * two spinners limited to 1 through 5, and okPressed copies the spinner and checkbox values into
 * plain fields before the dialog closes. Callers read getRows, getColumns and isSaveAsDefault
 * after open returns; if the dialog is cancelled, the getters still return the constructor's
 * counts and false.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.Spacer;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class LoadtestResultsPanelPropertiesDialog extends TitleAreaDialog {

    private Spinner _rows;
    private Spinner _cols;
    /**
     * Holds the constructor's count until OK is pressed, then the spinner's value, so the result
     * stays readable after the widgets are disposed.
     */
    private int _num_rows;
    private int _num_cols;
    private Button _save_as_default;
    private boolean _save_default;

    public LoadtestResultsPanelPropertiesDialog(Shell shell, int rows, int cols) {
        super(shell);

        _num_rows = rows;
        _num_cols = cols;
    }

    @Override
    protected Control createContents(Composite parent) {
        // super.createContents builds the title area and calls createDialogArea, so setTitle and
        // setMessage only work after this call.
        Control contents = super.createContents(parent);

        setTitle(TextFactory.getText("LoadtestResultsPanelProperties.title"));
        setMessage(TextFactory.getText("LoadtestResultsPanelProperties.prompt"), IMessageProvider.INFORMATION);

        return contents;
    }

    /**
     * Implementation of method defined on TitleAreaDialog
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        Composite c = new Composite(composite, SWT.NULL);
        // CHECKSTYLE:OFF
        GridLayout layout = new GridLayout(2, false);
        layout.marginTop = 10;
        layout.marginLeft = 10;
        // CHECKSTYLE:ON
        c.setLayout(layout);

        Label label;
        label = new Label(c, SWT.NULL);
        label.setText(TextFactory.getText("LoadtestResultsPanelProperties.button.rows"));
        // The value stays within the minimum and maximum. Not read-only: GTK disables a read-only
        // spinner's arrows.
        _rows = new Spinner(c, SWT.BORDER);
        _rows.setMinimum(1);
        _rows.setMaximum(5);
        // Set after the range, so SWT clamps the selection into 1 to 5; a stored count of 7 would
        // show as 5, and 0 as 1.
        _rows.setSelection(_num_rows);
        _rows.setIncrement(1);

        label = new Label(c, SWT.NULL);
        label.setText(TextFactory.getText("LoadtestResultsPanelProperties.button.cols"));
        _cols = new Spinner(c, SWT.BORDER);
        _cols.setMinimum(1);
        _cols.setMaximum(5);
        _cols.setSelection(_num_cols);
        _cols.setIncrement(1);

        // CHECKSTYLE:OFF
        (new Spacer(c, 20, 20)).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 2, 1));
        // CHECKSTYLE:ON
        _save_as_default = new Button(c, SWT.CHECK);
        _save_as_default.setText(TextFactory.getText("Save_as_default"));
        _save_as_default.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 2, 1));

        return composite;
    }

    /**
     * Implementation of method in {@link Dialog}
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected void okPressed() {
        // Read before super.okPressed, because closing the dialog disposes the spinners and the
        // checkbox.
        _num_rows = _rows.getSelection();
        _num_cols = _cols.getSelection();
        _save_default = _save_as_default.getSelection();

        super.okPressed();
    }

    public int getRows() {
        return _num_rows;
    }

    public int getColumns() {
        return _num_cols;
    }

    /**
     * Stays false unless OK was pressed with the checkbox ticked.
     */
    public boolean isSaveAsDefault() {
        return _save_default;
    }
}
