package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.param.DatasetImportConfiguration;
import com.aldelix.param.Importer;
import com.aldelix.util.Debug;
import com.aldelix.util.StateChangeEvent;
import com.aldelix.util.StateChangeListener;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.prefs.PropertiesStoreToIDialogSettingsAdapter;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPModalDialog;

import java.io.FileNotFoundException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog used for import a dataset.
 */
public class DatasetImportDialog extends WPModalDialog implements StateChangeListener
{
    private static final String SETTINGS_GROUP = "dialog.DatasetImportDialog";

    private Repository _repository;
    private DatasetImportConfiguration _import_config;
    private ImportConfigurationPanel _import_config_panel;
    private DatasetPreviewPanel _preview_area;

    /**
     * Create a new DatasetImportDialog.
     *
     * @param   parent
     */
    public DatasetImportDialog(final Shell parent, final Repository repository)
    {
        super(parent);
        _repository = repository;
        _import_config = new DatasetImportConfiguration();
        // Restores the last saved import configuration so the dialog reopens with the previous
        // choices.
        IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS_GROUP);
        _import_config.read(new PropertiesStoreToIDialogSettingsAdapter(settings));
    }

    /**
     * Create a new DatasetImportDialog.
     *
     * @param   parent
     */
    public DatasetImportDialog(final Shell parent, final Repository r, final DatasetImportConfiguration config)
    {
        super(parent);
        _repository = r;
        _import_config = new DatasetImportConfiguration();
        // The caller's configuration is used as given. Saved settings are not read for it.
        _import_config = config;
        // Tells the configuration panel that an existing dataset is being updated.
        _start_new = false;
    }

    /**
     * @see com.dalvinia.swt.WPModalDialog#getTitle()
     */
    @Override
    public String getTitle()
    {
        return TextFactory.getText("DatasetImportDialog.title");
    }

    /**
     * @see com.dalvinia.swt.WPModalDialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        // Fixed initial size for the dialog.
        shell.setSize(400, 450);
    }

    /**
     * @see com.dalvinia.swt.WPModalDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent)
    {
        Composite comp = (Composite) super.createDialogArea(parent);
        BorderLayout layout = new BorderLayout();
        comp.setLayout(layout);
        _import_config_panel = new ImportConfigurationPanel(comp, SWT.NONE);
        _import_config_panel.setLayoutData(BorderLayout.NORTH);
        _import_config_panel.setConfiguration(_import_config, _repository, _start_new);
        _import_config_panel.addStateChangeListener(this);
        _preview_area = new DatasetPreviewPanel(comp, SWT.NONE);
        _preview_area.setLayoutData(BorderLayout.CENTER);
        // fill the preview
        stateChanged(new StateChangeEvent(_import_config_panel));
        return comp;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed()
    {
        // save settings
        _import_config_panel.saveData(_import_config);
        IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS_GROUP);
        _import_config.save(new PropertiesStoreToIDialogSettingsAdapter(settings));
        // load dataset
        try
        {
            // create the dataset
            _dataset = createDataset(_import_config_panel.getCurrentConfiguration(), Integer.MAX_VALUE);
            // open dataset in editor
            if (_open_editor)
            {
                // The editor id must match the id under which DatasetEditor is registered.
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new DatasetEditorInput(_repository.getFilePath(), _dataset.getName()), "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor");
            }
        }
        catch (Exception ex)
        {
            // If the dataset could not be created, the dialog stays open and shows the error.
            Debug.log.out("DatasetImportDialog.okPressed()", ex); // NOTRANS
            if (_dataset == null)
            {
                _preview_area.showMessage(TextFactory.getText("DatasetImportDialog.message.parse_error"));
                return;
            }
        }
        super.okPressed();
    }

    /**
     * Sets whether the dialog should open the editor on success or not.
     *
     * @param   openEditor
     */
    public void setOpenEditorOnOk(boolean openEditor)
    {
        _open_editor = openEditor;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createButton(org.eclipse.swt.widgets.Composite, int, String, boolean)
     */
    @Override
    protected Button createButton(final Composite parent, final int id, final String label, final boolean defaultButton)
    {
        Button button = super.createButton(parent, id, label, defaultButton);
        // JFace creates the button bar after the dialog area, so _input_valid already reflects the
        // first preview.
        if (id == IDialogConstants.OK_ID)
        {
            button.setEnabled(_input_valid);
        }
        return button;
    }

    /**
     * Return the dataset that was imported (valid after open if ok pressed).
     *
     * @return the dataset
     */
    public DataSet getDataset()
    {
        return _dataset;
    }

    /**
     * Get the import configuration (from the exported dialog).
     * @return dataset import config
     */
    public DatasetImportConfiguration getImportConfig()
    {
        return _import_config;
    }

    /**
     * @see com.aldelix.util.StateChangeListener#stateChanged(com.aldelix.util.StateChangeEvent)
     */
    public void stateChanged(final StateChangeEvent event)
    {
        try
        {
            // create a preview dataset from the limited input
            DataSet ds = createDataset(_import_config_panel.getCurrentConfiguration(), 10);
            if (ds != null)
            {
                _preview_area.showPreview(ds);
            }
            _input_valid = true;
        }
        catch (FileNotFoundException fex)
        {
            // Treated as no readable file having been chosen yet.
            _preview_area.showMessage(TextFactory.getText("DatasetImportDialog.message.file_select"));
            _input_valid = false;
        }
        catch (Exception ex)
        {
            _preview_area.showMessage(TextFactory.getText("DatasetImportDialog.message.parse_error"));
            _input_valid = false;
        }
        // Null during the first call from createDialogArea, before the buttons exist.
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null)
        {
            ok.setEnabled(_input_valid);
        }
    }

    /**
     * Create a dataset based on the import configuration.
     * @param config - configuration for the import
     * @param maxRows - maximum number of records to parse or Integer.MAX_VALUE for all
     * @return the imported dataset
     * @throws Exception
     */
    public static DataSet createDataset(final DatasetImportConfiguration config, final int maxRows) throws Exception
    {
        Importer imp = new Importer(config);
        // Parses at most maxRows records.
        return imp.parse(maxRows);
    }

    /* True if saving to a newly created dataset, false for updating existing */
    private boolean _start_new = true;
    /* The resulting dataset */
    private DataSet _dataset = null;
    /* Indicates if the dataset editor should be opened after import */
    private boolean _open_editor = true;
    /**
     * Stays false until a preview parse succeeds.
     */
    private boolean _input_valid = false;

}
