package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPModalDialog;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.ValidationListener;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.ListDataGenerator;
import com.dalvinia.util.generators.RandomDataGenerator;
import com.dalvinia.util.generators.SequentialDataGenerator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog used for user to specify that a field should be generated.
 */
public class DatasetFillDialog extends WPModalDialog implements KeyListener, SelectionListener, ValidationListener
{
    /**
     * Create a new DatasetFillDialog.
     *
     * @param   shell
     * @param   dataset
     * @param   editor
     * @param   field_index
     */
    public DatasetFillDialog(final Shell shell, final DataSet dataset, final DatasetEditor editor, final int field_index)
    {
        // The dialog changes only this one field of the dataset.
        super(shell);
        _dataset = dataset;
        _editor = editor;
        _field_index = field_index;
        // Starts empty, so pressing OK before Generate leaves the dataset untouched.
        // getFilledValues never returns null.
        _valueList = new ArrayList<String>();
    }

    /**
     * @see com.dalvinia.swt.WPModalDialog#getTitle()
     */
    @Override
    public String getTitle()
    {
        return TextFactory.getText("DatasetFillDialog.title");
    }

    /**
     * @see com.dalvinia.swt.WPModalDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent)
    {
        Composite contents = (Composite) super.createDialogArea(parent);
        contents.setLayout(new GridLayout(2, true));
        // left area
        Composite left = new Composite(contents, SWT.NONE);
        left.setLayout(new BorderLayout(5, 5));
        Composite lNorth = new Composite(left, SWT.NONE);
        lNorth.setLayoutData(BorderLayout.NORTH);
        lNorth.setLayout(new GridLayout(2, false));
        // field name
        Label fieldNameLabel = new Label(lNorth, SWT.NONE);
        fieldNameLabel.setText(TextFactory.getText("Field_Name:")); // NOTRANS
        fieldNameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        Text fieldName = new Text(lNorth, SWT.BORDER);
        fieldName.setText(_dataset.getField(_field_index));
        fieldName.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        fieldName.setEditable(false);
        // quantity
        Label quantityLabel = new Label(lNorth, SWT.NONE);
        quantityLabel.setText(TextFactory.getText("Quantity:")); // NOTRANS
        quantityLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _quantity = new ValidatedText(lNorth, SWT.BORDER);
        _quantity.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        // Defaults to the dataset's current row count, so the generated column lines up with the
        // existing rows.
        _quantity.setText(Integer.toString(_dataset.getNumberRows()));
        // Limits what can be typed. A long run of digits can still overflow an int, which
        // validateQuantity reports as over the maximum.
        _quantity.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        // Each key release rechecks the panel and the quantity field (see keyReleased).
        _quantity.addKeyListener(this);
        // method selector
        Label labelMethod = new Label(lNorth, SWT.NONE);
        labelMethod.setText(TextFactory.getText("Method:")); // NOTRANS
        labelMethod.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _method_chooser = new Combo(lNorth, SWT.DROP_DOWN | SWT.READ_ONLY);
        _method_chooser.add(TextFactory.getText("random")); // NOTRANS
        _method_chooser.add(TextFactory.getText("sequence")); // NOTRANS
        _method_chooser.add(TextFactory.getText("list")); // NOTRANS
        // Random is the default. It is replaced below when the field already has a generator of a
        // known type.
        _method_chooser.select(0);
        _method_chooser.addSelectionListener(this);
        // method parameters
        _method_area = new Composite(lNorth, SWT.NONE);
        _method_area_layout = new StackLayout();
        _method_area.setLayout(_method_area_layout);
        _method_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // May be null when the field has no generator yet. Each panel receives it either way.
        DataGenerator current = _dataset.getDataGenerator(_field_index);
        // create each of the panels (with the current generator, if type matches)
        _random_panel = new RandomFillPanel(_method_area, current);
        _random_panel.addValidationListener(this);
        _sequence_panel = new SequenceFillPanel(_method_area, _dataset.getNumberRows(), current);
        _sequence_panel.addValidationListener(this);
        _list_panel = new ListFillPanel(_method_area, current);
        _list_panel.addValidationListener(this);
        // Set the current panel and method based generator type
        FillMethodPanel panel = _random_panel;
        if (current != null)
        {
            if (current instanceof RandomDataGenerator)
            {
                panel = _random_panel;
                // These combo indexes must match FILL_RANDOM, FILL_SEQUENCE and FILL_LIST, which
                // widgetSelected switches on.
                _method_chooser.select(0);
            }
            else if (current instanceof SequentialDataGenerator)
            {
                panel = _sequence_panel;
                _method_chooser.select(1);
                _quantity.setText("");
                _quantity.setEnabled(false);
            }
            else if (current instanceof ListDataGenerator)
            {
                panel = _list_panel;
                _method_chooser.select(2);
            }
        }
        _method_area_layout.topControl = panel;
        // Must be set before validate() at the end of this method, because validate() and
        // validateQuantity() read it.
        _current_fill_panel = panel;
        // generate button
        _generate = new Button(left, SWT.PUSH);
        _generate.setLayoutData(BorderLayout.SOUTH);
        _generate.setText(TextFactory.getText("DatasetFillDialog.generate")); // NOTRANS
        _generate.addSelectionListener(this);
        // Starts disabled. The validate() call at the end enables it once the initial panel and
        // quantity pass.
        _generate.setEnabled(false);
        // right side - list of filled values
        Composite radio = new Composite(contents, SWT.NONE);
        radio.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        radio.setLayout(new BorderLayout(5, 5));
        Label valuesLabel = new Label(radio, SWT.NONE);
        valuesLabel.setLayoutData(BorderLayout.NORTH);
        valuesLabel.setText(TextFactory.getText("Values:")); // NOTRANS
        _values = new TableViewer(radio, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        _values.getControl().setLayoutData(BorderLayout.CENTER);
        _values.getControl().setSize(100, 250);
        _values.setContentProvider(new IStructuredContentProvider()
        {
            public void dispose()
            {
            }

            public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput)
            {
            }

            /**
             * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(Object)
             */
            public Object[] getElements(final Object inputElement)
            {
                // The input is always the List<String> produced by the last Generate.
                return ((List<?>) inputElement).toArray();
            }
        });
        _values.setLabelProvider(new ILabelProvider()
        {
            public void addListener(final ILabelProviderListener listener)
            {
            }

            public void dispose()
            {
            }

            public boolean isLabelProperty(final Object element, final String property)
            {
                return true;
            }

            public void removeListener(final ILabelProviderListener listener)
            {
            }

            /**
             * @see org.eclipse.jface.viewers.IBaseLabelProvider#getImage(Object)
             */
            public Image getImage(final Object element)
            {
                return null;
            }

            /**
             * @see org.eclipse.jface.viewers.ILabelProvider#getText(Object)
             */
            public String getText(final Object element)
            {
                // Each element is one generated string, shown as is.
                return (String) element;
            }
        });
        // warning information
        _warningLabel = new Label(contents, SWT.NONE);
        _warningLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        _warningLabel.setForeground(ColorCache.RED);
        // validate the input so far (notably for initial generator)
        validate();
        return contents;
    }

    /**
     * Set whether the dialog should write its values directly to the dataset
     * or whether it should let the caller get the value via 'getFilledValues' and
     * then set them as needed. Defaults to true.
     *
     * @param performWorkOnOk
     */
    public void setPerformFillOnOk(final boolean performWorkOnOk)
    {
        // Only read by okPressed. When false, the caller applies getFilledValues itself.
        _perform_on_ok = performWorkOnOk;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed()
    {
        // Nothing is written unless Generate produced at least one value.
        if (_perform_on_ok && !_valueList.isEmpty())
        {
            // fill the dataset
            _dataset.setValues(_field_index, _valueList);
            // refresh the editor
            if (_editor != null)
            {
                _editor.refresh();
            }
            // Storing the generator lets createDialogArea select the same method and panel the
            // next time the dialog opens for this field.
            _dataset.setDataGenerator(_field_index, _current_generator);
        }
        super.okPressed();
    }

    /**
     * Return the DataSet that this dialog was created on.
     * @return the dataset.
     */
    public DataSet getDataset()
    {
        return _dataset;
    }

    /**
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(SelectionEvent)
     */
    public void widgetSelected(final SelectionEvent e)
    {
        // if generate triggered, generate values and fill list
        if (e.widget == _generate)
        {
            // validate
            if (validateQuantity() != null)
            {
                // The quantity is rechecked at click time. An invalid value leaves the previous
                // list in place.
                return; // invalid - do nothing.
            }
            // get quantity
            int quantity = 0;
            // Blank only passes validation in sequence mode, where 0 is then passed to generate.
            if (_quantity.getText().length() > 0)
            {
                quantity = Integer.parseInt(_quantity.getText());
            }
            // get data generator
            _current_generator = _current_fill_panel.getGenerator();
            // generate now
            _valueList = _current_generator.generate(quantity);
            // fill list of values
            _values.setInput(_valueList);
        }
        // if method changed, ensure the proper sub-component
        if (e.widget == _method_chooser)
        {
            // The combo indexes follow the order in which items were added: random, sequence,
            // list.
            switch (_method_chooser.getSelectionIndex())
            {
                case FILL_RANDOM:
                    // Switching to random or list resets the quantity to the row count, discarding
                    // any typed value.
                    _quantity.setText(Integer.toString(_dataset.getNumberRows()));
                    _quantity.setEnabled(true);
                    _current_fill_panel = _random_panel;
                    break;
                case FILL_SEQUENCE:
                    // Sequence mode ignores the quantity (see validateQuantity), so it is cleared
                    // and locked.
                    _quantity.setText("");
                    _quantity.setEnabled(false);
                    _current_fill_panel = _sequence_panel;
                    break;
                case FILL_LIST:
                    _quantity.setText(Integer.toString(_dataset.getNumberRows()));
                    _quantity.setEnabled(true);
                    _current_fill_panel = _list_panel;
                    break;
                default:
            }
            _method_area_layout.topControl = _current_fill_panel;
            // The StackLayout only shows the new top control after a forced layout.
            _method_area.layout(true);
            // A full check is needed because the visible panel, and so its validation, has
            // changed.
            validate();
        }
    }

    /**
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(SelectionEvent)
     */
    public void widgetDefaultSelected(final SelectionEvent e)
    {

    }

    /**
     * @see org.eclipse.swt.events.KeyListener#keyPressed(KeyEvent)
     */
    public void keyPressed(final KeyEvent e)
    {

    }

    /**
     * @see org.eclipse.swt.events.KeyListener#keyReleased(KeyEvent)
     */
    public void keyReleased(final KeyEvent e)
    {
        // The panel is rechecked too, so a panel error stays shown after a keystroke.
        validate();
    }

    /**
     * Validate all fields and update warning text accordingly.
     * This enables/disables the generate button automatically (indirectly).
     */
    private void validate()
    {
        // validate panel first.
        String message = _current_fill_panel.validate();
        // A panel error takes precedence. The quantity is only checked when the panel is valid.
        if (message != null)
        {
            showValidationError(message);
        }
        else
        {
            // validate base fields
            message = validateQuantity();
            showValidationError(message);
        }
    }

    /**
     * Revalidates just the basic fields. This is done when the overall structure
     * of the dialog hasn't changed.
     */
    private void validateFields()
    {
        // validate base fields
        String message = validateQuantity();
        showValidationError(message);
    }

    /**
     * Convenience function to show the validation error.
     *
     * @param   message - error message text or null to show nothing
     */
    private void showValidationError(final String message)
    {
        // Generate is enabled exactly when no message is shown.
        if (message == null)
        {
            _warningLabel.setText(""); // NOTRANS
            _generate.setEnabled(true);
        }
        else
        {
            _warningLabel.setText(message);
            _generate.setEnabled(false);
        }
    }

    /**
     * Validates just the quantity field or null if no error.
     *
     * @return the error or null.
     */
    private String validateQuantity()
    {
        // In sequence mode the quantity field is cleared and disabled, so it is not checked.
        if (_current_fill_panel == _sequence_panel)
        {
            // no validation needed.
            return null;
        }
        String text = _quantity.getText();
        // check for blank
        if (text.length() <= 0)
        {
            // Accepted range is 1 to MAX_NUM_VALUES. For example "100000" passes, while "100001"
            // and "99999999999" both get the maximum message.
            return TextFactory.getText("DatasetFillDialog.enter_quantity");
        }
        int quantity;
        try
        {
            quantity = Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            // too many digits to fit an int
            return TextFactory.getText("DatasetFillDialog.quantity_max", new Object[] {Integer.valueOf(MAX_NUM_VALUES)});
        }
        // check for min quantity
        if (quantity < 1)
        {
            return TextFactory.getText("DatasetFillDialog.quantity_min");
        }
        if (quantity > MAX_NUM_VALUES)
        {
            return TextFactory.getText("DatasetFillDialog.quantity_max", new Object[] {Integer.valueOf(MAX_NUM_VALUES)});
        }
        // no error
        return null;
    }

    /**
     * @see com.dalvinia.util.ValidationListener#validationFailed(Object, String)
     */
    public void validationFailed(final Object source, final String error)
    {
        // let the panels decide what the error it, however, just display it
        showValidationError(error);
    }

    /**
     * @see com.dalvinia.util.ValidationListener#validationSucceeded()
     */
    public void validationSucceeded()
    {
        // check base level validation only - if panel changed, a full revalidation will be done.
        validateFields();
    }

    /**
     * Returns the list of filled values from the dialog. This list can be used to change
     * values for a dataset field outside the normal mechanism of this dialog.
     *
     * @return  filled values
     */
    public List<String> getFilledValues()
    {
        // This is the same list shown in the table. It is replaced, not modified, on each
        // Generate.
        return _valueList;
    }

    /* The dataset that this dialog is used to update */
    private DataSet _dataset = null;
    /* The editor for the dataset (used when filling values) */
    private DatasetEditor _editor = null;
    /* The warning label - used to show quantity validation messages */
    private Label _warningLabel;
    /* The fill button */
    private Button _generate;
    /* The list of values for the field if filled */
    private TableViewer _values;
    /* The quantity of values to fill */
    private ValidatedText _quantity;
    /* Field of interest */
    private int _field_index;
    /* List of generated values */
    private List<String> _valueList;
    /* Method of filling */
    private Combo _method_chooser;
    /* Area containing method components */
    public Composite _method_area;
    /* Stack layout */
    private StackLayout _method_area_layout;
    /* Currently selected method panel */
    private FillMethodPanel _current_fill_panel;
    /* Generator for the current panel (used for the dataset api) */
    private DataGenerator _current_generator;
    /* Panel for random generation */
    private RandomFillPanel _random_panel;
    /* Panel for sequential generation */
    private SequenceFillPanel _sequence_panel;
    /* Panel for setting specific values */
    private ListFillPanel _list_panel;
    /* should we perform the data generation on ok */
    private boolean _perform_on_ok = true;

    /**
     * Upper bound on values produced by a single Generate.
     */
    private static final int MAX_NUM_VALUES = 100000;
    // types of filling
    private static final int FILL_RANDOM = 0;
    private static final int FILL_SEQUENCE = 1;
    private static final int FILL_LIST = 2;
}
