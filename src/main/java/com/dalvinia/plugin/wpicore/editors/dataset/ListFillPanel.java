/*
 * Builds the settings panel for list-based data filling: a combo of available list names, a
 * randomize checkbox and four radio buttons for letter case, and turns the current choices into a
 * new ListDataGenerator. When given an existing ListDataGenerator, the controls are preset from
 * it. Otherwise the list chosen last time is restored from the plugin settings, and dispose writes
 * that choice back under LAST_LIST. The case radios map to edit modes 0 to 3 the same way in the
 * constructor and in getGenerator, so a generator that is read in and written out keeps its mode.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.ListDataGenerator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ListFillPanel extends FillMethodPanel {

    /**
     * Creates a new <code>ListFillPanel</code>
     * 
     * @param parent
     *            the parent
     * @param generator
     *            the data generator
     */
    public ListFillPanel(final Composite parent, final DataGenerator generator) {
        super(parent, generator);

        // Stays null unless the incoming generator is a ListDataGenerator; every later preset step
        // checks it, so null or any other generator type leaves the defaults.
        ListDataGenerator g = null;

        // Two columns: the List label and its combo share a row, while the checkbox and the radios
        // each span both columns.
        this.setLayout(new GridLayout(2, false));

        // Initialize components
        {
            if (generator instanceof ListDataGenerator)
                g = (ListDataGenerator) generator;
        }

        // 
        // List file.
        // 
        {
            final Label list_label = new Label(this, SWT.NONE);
            list_label.setText(TextFactory.getText("List"));
            list_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

            _list_selector = new Combo(this, SWT.DROP_DOWN);
            _list_selector.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
            // Combo positions follow the order of getListNames, so the combo index passed to the
            // ListDataGenerator constructor and the index from ListDataGenerator.getIndex both
            // refer to that order.
            String[] list_names = ListDataGenerator.getListNames();
            for (int i = 0; i < list_names.length; i++)
                _list_selector.add(list_names[i]);
            if (g != null) {
                _list_selector.select(ListDataGenerator.getIndex(g));
            } else {
                // Get the index for the default list
                try {
                    // Settings are keyed by this class's simple name, the same section dispose
                    // writes into; if reading the stored index throws NumberFormatException, the
                    // first list is selected instead.
                    int last = WpiCore.getDefault().getSettings(getClass().getSimpleName()).getInt(LAST_LIST);
                    _list_selector.select(last);
                } catch (NumberFormatException ex) {
                    _list_selector.select(0);
                }
            }
        }

        // 
        // Randomize sequence?
        // 
        {
            _randomize_button = new Button(this, SWT.CHECK);
            _randomize_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
            _randomize_button.setText(TextFactory.getText("Randomize"));
            if (g != null) {
                _randomize_button.setSelection(g._randomize);
            }
        }

        // 
        // Edit mode
        // 
        {
            final Button no_change_button = new Button(this, SWT.RADIO);
            no_change_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
            no_change_button.setText(TextFactory.getText("No_Change"));

            _capitalize_button = new Button(this, SWT.RADIO);
            _capitalize_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
            _capitalize_button.setText(TextFactory.getText("Capitalize"));

            _all_lower_button = new Button(this, SWT.RADIO);
            _all_lower_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
            _all_lower_button.setText(TextFactory.getText("Lowercase"));

            _all_caps_button = new Button(this, SWT.RADIO);
            _all_caps_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
            _all_caps_button.setText(TextFactory.getText("Uppercase"));

            if (g != null) {
                // Mode 1 is capitalize, 2 lowercase and 3 uppercase; 0 and any other value fall to
                // No Change, so exactly one radio starts selected.
                switch (g._edit_mode) {
                    case 1:
                        _capitalize_button.setSelection(true);
                        break;
                    case 2:
                        _all_lower_button.setSelection(true);
                        break;
                    case 3:
                        _all_caps_button.setSelection(true);
                        break;
                    case 0:
                    default:
                        no_change_button.setSelection(true);
                        break;
                }
            } else {
                no_change_button.setSelection(true);
            }
        }
    }

    // Remember the selected list for later use
    @Override
    public void dispose() {
        // The combo index is saved before super.dispose() disposes the child widgets, because a
        // disposed Combo can no longer be queried. SWT returns -1 here when nothing is selected.
        WpiCore.getDefault().getSettings(getClass().getSimpleName()).put(LAST_LIST, _list_selector.getSelectionIndex());
        super.dispose();
    }

    /**
     * This method never returns an error string so that we can always return the generator. 
     * 
     * {@inheritDoc}
     */
    @Override
    public String validate() {
        return null;
    }

    @Override
    public DataGenerator getGenerator() {
        // Defaults to 0 for No Change; the radios are exclusive, so the first selected of the
        // three case buttons decides, e.g. Lowercase gives 2.
        int edit_mode = 0;

        if (_capitalize_button.getSelection()) {
            edit_mode = 1;
        } else if (_all_lower_button.getSelection()) {
            edit_mode = 2;
        } else if (_all_caps_button.getSelection()) {
            edit_mode = 3;
        }

        // The combo index picks the list, and the randomize flag and edit mode go straight into a
        // new generator, so each call returns a fresh instance.
        return new ListDataGenerator(_list_selector.getSelectionIndex(), _randomize_button.getSelection(), edit_mode);
    }

    // GUI components
    private Combo _list_selector;
    private Button _randomize_button;
    private Button _capitalize_button;
    private Button _all_caps_button;
    private Button _all_lower_button;

    // Default list selection preference
    public static final String LAST_LIST = "last_list";
}
