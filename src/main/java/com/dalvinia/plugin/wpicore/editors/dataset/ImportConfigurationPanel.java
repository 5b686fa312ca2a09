package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.param.DatasetImportConfiguration;
import com.aldelix.util.StateChangeEvent;
import com.aldelix.util.StateChangeListener;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.Spacer;
import com.dalvinia.util.MethodDispatcher;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Panel for editing the settings used to import a file into a dataset.
 */
public class ImportConfigurationPanel extends Composite
    implements SelectionListener, ModifyListener
{
    //----------------------------------------------------------------------
    //                      SEPARATOR STRUCTURE
    //----------------------------------------------------------------------

    /**
     * List of pre-defined separators.  Used to check if a separator is known.
     */
    public static final char[] SEPARATORS = new char[]{',', '\t', ' ', ';', '|'};

    /**
     * Names to display for a separator.
     */
    public static final String[] SEPARATOR_DISPLAY = new String[]{",", "\\t", " ", ";", "|"};

    /**
     * Separator names stored under the patterns:
     * <ul>
     * <li>ImportConfigurationPanel.separator.0
     * <li>ImportConfigurationPanel.separator.1
     * ...
     * </ul>
     * These are lazily accessed once and then cached.
     */
    public static String[] SEPARATOR_NAMES = null;

    //----------------------------------------------------------------------
    //                      WIDGETS & LOCAL DATA
    //----------------------------------------------------------------------

    // Local cache of what is being edited
    private Repository _repository;
    /**
     * Kept by reference from setConfiguration. updateData reads it, and saveData writes into
     * whatever configuration it is given.
     */
    private DatasetImportConfiguration _config;

    // Dataset information
    private Button _dataset_new_button;
    private Text _dataset_new_name;
    private Button _dataset_existing_button;
    private Combo _dataset_existing_list;

    // File information
    private Text _filename;
    private Button _set_filename_choose_button;

    // Separators
    private Button[] _separator_buttons;
    private Text _custom_separators;

    // Options
    private Button _trim_spaces_button;
    private Button _trim_quotes_button;
    private Button _first_row_names_button;
    private Button _parse_escaped_characters_button;

    //----------------------------------------------------------------------
    //                      CONTROL METHODS
    //----------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param parent the parent of this composite with a grid layout.
     * @param style  bitwise OR'able list of styles to attach to widget
     */
    public ImportConfigurationPanel(Composite parent, int style)
    {
        // Field initializers, including the dispatcher fields at the bottom of the class, run
        // after super and before fillContents. _listener is therefore ready when the widgets
        // register this panel as their listener.
        super(parent, style);
        fillContents();
    }

    /**
     * Sets a new configuration into the panel for changes.
     * Calling {@link #saveData(DatasetImportConfiguration)} will write changes into the
     * configuration that was passed.  A reference to the configuration is kept
     * to do the data binding.
     *
     * @param config   config to map information into
     * @param repo     current active repository
     * @param new_data data being created for a new dataset
     */
    public void setConfiguration(DatasetImportConfiguration config, Repository repo, boolean new_data)
    {
        _config = config;
        _repository = repo;

        // Update the available data sets for the repo
        populateSetParamsInfo();

        // Update the panel from the data
        updateData();

        // -1 means the configured name is null or is not in the combo.
        int existing_index = -1;

        // Look up the configured dataset in the combo box
        if (_config._name != null)
            existing_index = _dataset_existing_list.indexOf(_config._name);

        // new_data forces the new-dataset choice. An unknown existing name falls back to it too.
        if (new_data || existing_index == -1)
        {
            // Create new data set, focus in on new dataset name
            _dataset_new_button.setSelection(true);
            // Setting a radio button's selection from code does not clear its siblings, so the
            // other button is cleared explicitly.
            _dataset_existing_button.setSelection(false);

            _dataset_new_name.setFocus();
        }
        else
        {
            // Existing data set, set correct index as selected item
            _dataset_existing_button.setSelection(true);
            // Same reason: the new-dataset radio has to be cleared by hand.
            _dataset_new_button.setSelection(false);

            _dataset_existing_list.select(existing_index);
            _dataset_existing_list.setFocus();
        }

        // Enables only the field that belongs to the selected radio.
        updateControlStates();
    }

    /**
     * Creates a panel with the following properties:
     * <ul>
     * <li>Grid layout settings of 3 columns that aren't of equal width.
     * <li>The filename with a button to choose the file.
     * <li>Radio buttons for importing into a new dataset or into an existing one.
     * <li>A group of separators that can be checked along with a custom
     * set of separators that can be edited.
     * <li>A series of checkbox options for trimming spaces, trimming quotes, using the
     * first row as names and parsing escaped characters.
     * </ul>
     */
    private void fillContents()
    {
        // Must run before the separator loop below, which reads SEPARATOR_NAMES[i].
        fillSeparatorLabels();

        // Three columns: prompt or radio button, input field, and a button or spacer.
        setLayout(new GridLayout(3, false));

        // File name selection control
        new Label(this, SWT.NONE).setText(TextFactory.getText("ImportConfigurationPanel.file_prompt"));

        _filename = new Text(this, SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_BOTH);
        _filename.setLayoutData(gd);
        _filename.addModifyListener(this);

        _set_filename_choose_button = new Button(this, SWT.PUSH);
        _set_filename_choose_button.setText("...");
        _set_filename_choose_button.addSelectionListener(this);

        // Spans all three columns, so it takes a whole row as vertical padding.
        new Spacer(this, 10, 10).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));

        // Radio button selections and fields to select which dataset to import data into.
        _dataset_new_button = new Button(this, SWT.RADIO);
        _dataset_new_button.setText(TextFactory.getText("ImportConfigurationPanel.import_type.new"));
        _dataset_new_button.addSelectionListener(this);

        _dataset_new_name = new Text(this, SWT.BORDER);
        gd = new GridData(GridData.FILL_BOTH);
        _dataset_new_name.setLayoutData(gd);

        // Fills the third cell so the next radio button starts a new row.
        new Spacer(this, 1, 1);

        _dataset_existing_button = new Button(this, SWT.RADIO);
        _dataset_existing_button.setText(TextFactory.getText("ImportConfigurationPanel.import_type.existing"));
        _dataset_existing_button.addSelectionListener(this);

        _dataset_existing_list = new Combo(this, SWT.NONE);

        new Spacer(this, 1, 1);

        new Spacer(this, 10, 10).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));

        Group group_separator = new Group(this, SWT.SHADOW_ETCHED_IN);
        group_separator.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
        group_separator.setText(TextFactory.getText("ImportConfigurationPanel.separators_title"));
        group_separator.setLayout(new GridLayout(3, false));

        // Button j stands for SEPARATORS[j]. updateData and saveData rely on that index pairing.
        _separator_buttons = new Button[SEPARATORS.length];
        for (int i = 0; i < SEPARATORS.length; ++i)
        {
            // With five separators, the three-column group holds two rows. The single spacer added
            // after this loop (5 / 3 = 1) fills the sixth cell, so the custom-separator composite
            // starts on a fresh row.
            _separator_buttons[i] = new Button(group_separator, SWT.CHECK);
            _separator_buttons[i].setText(SEPARATOR_NAMES[i] + " (" + SEPARATOR_DISPLAY[i] + ")");
            _separator_buttons[i].addSelectionListener(this);
        }

        // Pad out the separator rows with empty cells
        for (int i = 0; i < SEPARATORS.length / 3; ++i)
            new Spacer(group_separator, 1, 1);

        // Other separators requires an additional composite that can be inserted into the separators group
        Composite composite_other_separator = new Composite(group_separator, SWT.NONE);
        // No spacing or margins, so the label and text line up with the check buttons above.
        GridLayout composite_other_separators_layout = new GridLayout(2, false);
        composite_other_separators_layout.horizontalSpacing = 0;
        composite_other_separators_layout.verticalSpacing = 0;
        composite_other_separators_layout.marginWidth = 0;
        composite_other_separators_layout.marginHeight = 0;
        composite_other_separator.setLayout(composite_other_separators_layout);

        composite_other_separator.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));

        new Label(composite_other_separator, SWT.NONE).setText(TextFactory.getText("ImportConfigurationPanel.separators_other"));

        _custom_separators = new Text(composite_other_separator, SWT.BORDER);
        // A 50 px width hint, enough for a few custom separator characters.
        _custom_separators.setLayoutData(new GridData(50, SWT.DEFAULT));
        _custom_separators.addModifyListener(this);

        // Other parameters
        _trim_spaces_button = new Button(this, SWT.CHECK);
        _trim_spaces_button.setText(TextFactory.getText("ImportConfigurationPanel.trim_spaces"));
        _trim_spaces_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
        _trim_spaces_button.addSelectionListener(this);

        _trim_quotes_button = new Button(this, SWT.CHECK);
        _trim_quotes_button.setText(TextFactory.getText("ImportConfigurationPanel.trim_quotes"));
        _trim_quotes_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
        _trim_quotes_button.addSelectionListener(this);

        _first_row_names_button = new Button(this, SWT.CHECK);
        _first_row_names_button.setText(TextFactory.getText("ImportConfigurationPanel.first_row"));
        _first_row_names_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
        _first_row_names_button.addSelectionListener(this);

        // Parse out the escaped characters
        _parse_escaped_characters_button = new Button(this, SWT.CHECK);
        _parse_escaped_characters_button.setText(TextFactory.getText("ImportConfigurationPanel.parse_escaped"));
        _parse_escaped_characters_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
        _parse_escaped_characters_button.addSelectionListener(this);

        new Spacer(this, 10, 10).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
    }

    /**
     * Fills the static list of separator names if they haven't been
     * filled yet.
     */
    private void fillSeparatorLabels()
    {
        // Already filled
        if (SEPARATOR_NAMES != null)
            return;

        // Lazy init, create as many names as there were separators
        SEPARATOR_NAMES = new String[SEPARATORS.length];
        // Key suffixes run 0 to length - 1, in the same order as SEPARATORS.
        for (int i = 0; i < SEPARATOR_NAMES.length; i++)
            SEPARATOR_NAMES[i] = TextFactory.getText("ImportConfigurationPanel.separator." + i);
    }

    /**
     * Fills information about the datasets in the params view.
     */
    private void populateSetParamsInfo()
    {
        // Only do if we haven't been setup before
        if (_dataset_existing_list.getItemCount() == 0)
        {
            // Fill in a default name for a dataset
            _dataset_new_name.setText(DataSet.getNextDataSetName(_repository));

            // Fill in existing sets into the list
            if (_repository.getDatasetList().size() > 0)
            {
                // getDatasetList is used through a raw cast. Items are added in list order, so
                // combo index i is the i-th dataset.
                for (DataSet set : (List<DataSet>) (List) _repository.getDatasetList())
                    _dataset_existing_list.add(set.getName());

                _dataset_existing_list.select(0);
            }
            else
            {
                // Require a new dataset since we don't have an existing one
                _dataset_existing_button.setEnabled(false);
            }
        }
    }

    /**
     * Updates the interface based on the configuration information.
     */
    private void updateData()
    {
        // Existing dataset setting
        int existing_index = -1;
        // A null name leaves the index at -1, which selects the new-dataset radio below.
        if (_config._name != null)
            existing_index = _dataset_existing_list.indexOf(_config._name);

        // Select either the new dataset or the configured existing one
        if (_config._new_set || existing_index == -1)
        {
            _dataset_new_button.setSelection(true);
            _dataset_existing_list.select(-1);
        }
        else
        {
            _dataset_existing_button.setSelection(true);
            _dataset_existing_list.select(existing_index);
        }

        // Filename - only set if the configuration has one
        if (_config._filename != null)
            _filename.setText(_config._filename);

        // Separators
        StringBuffer custom_separator = new StringBuffer();
        for (int j = 0; j < _separator_buttons.length; j++)
            _separator_buttons[j].setSelection(false);
        // Each configured character either checks its predefined button or goes into the custom
        // text. For example, separators ",#" check the comma box and put "#" in the custom field.
        for (int i = 0; i < _config._separators.length; ++i)
        {
            boolean found = false;
            for (int j = 0; j < SEPARATORS.length; j++)
            {
                if (_config._separators[i] == SEPARATORS[j])
                {
                    // Stop at the first match so a character is never also copied to the custom
                    // text.
                    _separator_buttons[j].setSelection(true);
                    found = true;
                    break;
                }
            }

            // One of the user defined separators
            if (!found)
                custom_separator.append(_config._separators[i]);
        }

        // Custom separators
        if (custom_separator.length() > 0)
            _custom_separators.setText(custom_separator.toString());
        else
            _custom_separators.setText("");

        // Other options
        _trim_spaces_button.setSelection(_config._trim_spaces);
        _trim_quotes_button.setSelection(_config._trim_quotes);
        _first_row_names_button.setSelection(_config._use_first_row);
        _parse_escaped_characters_button.setSelection(_config._parse_escaped_chars);

        // Enables the field that belongs to the selected radio.
        updateControlStates();
    }

    /**
     * Copies all the information about the setting from the dialog into a configuration.
     *
     * @param config configuration setting to populate with data
     */
    public void saveData(DatasetImportConfiguration config)
    {
        // Dataset information
        config._new_set = _dataset_new_button.getSelection();
        // The name starts as the new-dataset text. It is replaced only when the existing radio is
        // selected and the combo has a selection; otherwise the new-dataset text stays even in
        // existing mode.
        config._name = _dataset_new_name.getText();
        if (_dataset_existing_button.getSelection())
        {
            int result = _dataset_existing_list.getSelectionIndex();
            if (result >= 0)
                config._name = _dataset_existing_list.getItem(result);
        }

        // File information
        if (_filename.getText().length() > 0)
            config._filename = _filename.getText();
        else
            config._filename = null;

        // Separators
        StringBuffer result = new StringBuffer();
        // Checked separators come first, in SEPARATORS order, then the custom text as typed.
        // Duplicates are kept: checking comma and typing "," gives ",,".
        for (int i = 0; i < _separator_buttons.length; i++)
        {
            if (_separator_buttons[i].getSelection())
                result.append(SEPARATORS[i]);
        }
        result.append(_custom_separators.getText());

        // An empty result gives an empty array, not null.
        config._separators = result.toString().toCharArray();

        // Additional parameters (checkboxes)
        config._trim_spaces = _trim_spaces_button.getSelection();
        config._trim_quotes = _trim_quotes_button.getSelection();
        config._use_first_row = _first_row_names_button.getSelection();
        config._parse_escaped_chars = _parse_escaped_characters_button.getSelection();
    }

    /**
     * Updates elements of the control to represent supported functionality
     * based on the current settings.
     */
    private void updateControlStates()
    {
        // Only the control under the selected radio is editable.
        _dataset_new_name.setEnabled(_dataset_new_button.getSelection());
        _dataset_existing_list.setEnabled(_dataset_existing_button.getSelection());
    }

    /**
     * Builds a new configuration each call; the _config passed to setConfiguration is left
     * unchanged.
     */
    public DatasetImportConfiguration getCurrentConfiguration()
    {
        DatasetImportConfiguration config = new DatasetImportConfiguration();
        saveData(config);
        return config;
    }

    //----------------------------------------------------------------------
    //                      OBSERVABLE IMPLEMENTATION
    //----------------------------------------------------------------------

    /**
     * Triggers state changes to listeners.
     */
    private void fireStateChange()
    {
        // One event goes to the targets added through addStateChangeListener.
        _listener.stateChanged(new StateChangeEvent(this));
    }

    /**
     * Adds a listener that will be notified to state changes in the panel.
     *
     * @param listener listener to add
     */
    public void addStateChangeListener(StateChangeListener listener)
    {
        _listener_manger.addTarget(listener);
    }

    /**
     * @param listener listener to remove
     */
    public void removeStateChangeListener(StateChangeListener listener)
    {
        _listener_manger.removeTarget(listener);
    }

    /**
     * Declared last but still initialized before the constructor body runs, because field
     * initializers run right after super returns.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(StateChangeListener.class);
    protected StateChangeListener _listener = (StateChangeListener) MethodDispatcher.getImplementation(_listener_manger);

    //----------------------------------------------------------------------
    //             MODIFY LISTENER IMPLEMENTATION / DELEGATE
    //----------------------------------------------------------------------

    /**
     * Processes text changes in the panel.
     *
     * @param event modify event that triggered this method
     */
    public void modifyText(ModifyEvent event)
    {
        // Assume text was modified somewhere we are monitoring, update the state
        fireStateChange();
    }

    //----------------------------------------------------------------------
    //               SELECTION LISTENER IMPLEMENTATION / DELEGATE
    //----------------------------------------------------------------------

    public void widgetDefaultSelected(SelectionEvent e)
    {
        // Do nothing
    }

    /**
     * Processes selection events for the widgets for this panel.
     *
     * @param event selection event to handle
     */
    public void widgetSelected(SelectionEvent event)
    {
        // A single handler serves the file button, both radios and every checkbox; the branches
        // below tell them apart by event source.
        if (event.getSource() == _set_filename_choose_button)
        {
            // Use a dialog when requesting a file
            FileDialog file_dialog = new FileDialog(getShell(), SWT.OPEN);

            // Allow us to pick a file
            String[] masks = new String[3];
            // The three filter names pair by position with the three extensions set below.
            for (int i = 0; i < masks.length; ++i)
            {
                masks[i] = TextFactory.getText("ImportConfigurationPanel.file_type." + i);
            }
            file_dialog.setFilterNames(masks);
            file_dialog.setFilterExtensions(new String[]{"*.csv", "*.txt", "*.*"});

            // null means the dialog was cancelled. setText raises a modify event, so
            // fireStateChange runs once from modifyText and again at the end of this method.
            String result = file_dialog.open();
            // Keep the filename if the dialog was canceled
            if (result != null)
                _filename.setText(result);
        }
        else if (event.getSource() == _dataset_existing_button)
        {
            // Ignore deselection of the radio button
            if (!_dataset_existing_button.getSelection())
                return;

            // Select first item in the list, if the list has items
            if (_dataset_existing_list.getSelectionIndex() == -1 && _dataset_existing_list.getItemCount() > 0)
                _dataset_existing_list.select(0);
        }
        else if (event.getSource() == _dataset_new_button)
        {
            // Ignore deselection of the radio button
            if (!_dataset_new_button.getSelection())
                return;
        }

        // Runs for every source that reaches here, including the checkboxes and the file button.
        updateControlStates();

        // State change
        fireStateChange();
    }
}
