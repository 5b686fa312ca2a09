package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * An option for selecting a field for a validation control.
 */
public abstract class DataFieldOption
{
    protected Button _radio_button;
    protected Control _selection_control;

    // Visibility of this method is package private because it should only be called from DataFieldSelector
    void createControls(DataFieldSelector selector, Composite container)
    {
        _radio_button = new Button(container, SWT.RADIO);
        _radio_button.setText(getButtonText());
        _selection_control = createSelectionControl(selector, container);
        layoutControls();
    }

    // Visibility of this method is package private because it should only be called from DataFieldSelector
    void createControls(DataFieldSelector selector, Composite container, FormToolkit toolkit)
    {
        _radio_button = toolkit.createButton(container, getButtonText(), SWT.RADIO);
        _selection_control = createSelectionControl(selector, container, toolkit);
        layoutControls();
    }

    /**
     * Indicates whether there is appears to be enough information to make a valid selection.
     *
     * @return true if the information provided looks valid, false if there are fields which need
     * more information, or which appear invalid.
     */
    public abstract boolean appearsValid();

    /**
     * @return true if the radio button associated with this option is selected
     */
    public boolean isSelected()
    {
        return _radio_button.getSelection();
    }

    /**
     * @return the text to display on the button controlling selection of this option
     */
    private String getButtonText()
    {
        return TextFactory.getText("DataFieldOption." + getClass().getSimpleName() + ".label");
    }

    /**
     * Creates the controls used to further select the field when this option is selected.
     *
     * @param container the container in which the controls should be created
     * @return the control to add to the form which presents this option
     * @postcondition the appropriate controls have been created in container
     */
    protected abstract Control createSelectionControl(DataFieldSelector selector, Composite container);

    /**
     * Creates the controls (using a toolkit) used to further select the field when this option is selected.
     *
     * @param container the container in which the controls should be created
     * @return the control to add to the form which presents this option
     * @postcondition the appropriate controls have been created in container
     */
    protected abstract Control createSelectionControl(DataFieldSelector selector, Composite container, FormToolkit toolkit);

    /**
     * Creates a VUStateDataSource object appropriate for the selection based on the current
     * user options.
     *
     * @return an object appropriate for the selection according to the current user settings
     * @precondition appearsValid() == true
     */
    abstract VUStateDataSource getSelection();

    final boolean suggestDefaultSelection(VUStateDataSource selection)
    {
        boolean result = applyDefaultSelection(selection);
        _radio_button.setSelection(result);
        return result;
    }

    /**
     * Tries to apply the specified selection to the options represented
     * by this object.
     *
     * @param selection The selection to apply
     * @return true if this object appears to have represented the input selection
     */
    abstract boolean applyDefaultSelection(VUStateDataSource selection);

    private void layoutControls()
    {
        _radio_button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        _selection_control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    }

}
