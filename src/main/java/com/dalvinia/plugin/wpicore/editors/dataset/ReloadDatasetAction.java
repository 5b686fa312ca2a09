/*
 * Reloads a dataset from its import source, either without asking from its saved import
 * configuration when auto reload is on, or through DatasetImportDialog. When bound to an editor
 * through init(DatasetEditorPane), the reload runs as an undoable ReloadDatasetOperation on the
 * editor's OperationSupport. Without an editor, the dataset is changed in place and the dialog is
 * told to open an editor on OK. An init method must be called before run, since run takes the
 * dialog's shell from _window.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.param.DatasetImportConfiguration;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ReloadDatasetAction implements IWorkbenchWindowActionDelegate {

    private IShellProvider _window;
    private Repository _repository;
    private DataSet _dataset;
    private boolean _auto_reload;
    private boolean _import_performed;
    private DatasetEditorPane _editor;

    public ReloadDatasetAction(final Repository repository, final DataSet dataset, final boolean auto_reload) {
        _repository = repository;
        _dataset = dataset;
        _auto_reload = auto_reload;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void init(final IWorkbenchWindow window) {
        _window = window;
    }

    void init(final DatasetEditorPane editor) {
        _window = editor._operation_support.getShellProvider();
        _editor = editor;
    }

    @Override
    public void run(final IAction action) {
        // Attempt to autoimport
        if (_auto_reload) {
            // Auto reload needs a saved config; any exception while building the dataset from it
            // drops through to the interactive dialog instead of ending the action.
            if (_dataset.getImportConfig() != null) {
                try {
                    DatasetImportConfiguration config = _dataset.getImportConfig();
                    DataSet import_dataset = DatasetImportDialog.createDataset(config, Integer.MAX_VALUE);
                    finishImport(import_dataset, config);
                    return;
                } catch (Exception ex) {
                    // Falls through to the following
                }
            }
        }

        DatasetImportDialog importer;
        DatasetImportConfiguration config = _dataset.getImportConfig();
        if (config == null)
            importer = new DatasetImportDialog(_window.getShell(), _repository);
        else
            importer = new DatasetImportDialog(_window.getShell(), _repository, config);
        importer.setOpenEditorOnOk(_editor == null);
        if (importer.open() == Window.CANCEL)
            return;

        DataSet dataset = importer.getDataset();
        if (dataset == null)
            return;

        finishImport(dataset, importer.getImportConfig());
    }

    private void finishImport(final DataSet new_dataset, final DatasetImportConfiguration config) {

        // Now import the new data with the new config from the selected dataset 
        if (_editor == null) {
            _dataset.setImportConfig(config);
            _dataset.importData(new_dataset);
            _import_performed = true;
        } else {
            // The config travels on the new dataset because ReloadDatasetOperation copies it onto
            // the editor's dataset from there.
            new_dataset.setImportConfig(config);
            _import_performed = _editor._operation_support.runOperation(new ReloadDatasetOperation(_editor, new_dataset)).isOK();
        }
    }

    /**
     * True only after finishImport has run; with an editor it mirrors whether the operation's
     * status was OK. run never resets it, so a cancelled dialog leaves the previous value.
     */
    public boolean importPerformed() {
        return _import_performed;
    }

    @Override
    public void selectionChanged(final IAction action, final ISelection selection) {
    }

}
