package com.peltanor.plugin.wpicore.navigator2;

import com.aldelix.param.DataSet;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorInput;
import com.dalvinia.plugin.wpicore.selections.DatasetSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;

/**
 * Used to represent a dataset resource.
 */
public class DataSetResource implements NavigatorResource {

    private Repository _repository;
    private DataSet _dataset;

    public DataSetResource(Repository repository, DataSet dataset) {
        _repository = repository;
        _dataset = dataset;
    }

    /**
     * Opens the dataset editor; a failure is only logged.
     */
    @Override
    public void open(Shell shell) {
        try {
            Workbench.getInstance().getActiveWorkbenchWindow().getActivePage().openEditor(
                new DatasetEditorInput(_repository.getFilePath(), _dataset.getName()),
                "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor");
        } catch (PartInitException e) {
            Debug.log.out("Couldn't start the dataset editor - ", e);
        }
    }

    @Override
    public Serializable getCopy() {
        return DataSet.copy(_dataset, _dataset.getName());
    }

    @Override
    public void delete() {
        _repository.removeDataset(_dataset);
    }

    @Override
    public String getName() {
        return _dataset.getName();
    }

    @Override
    public void setName(String name) {
        _dataset.setName(name);
        RepositoryManager.getInstance().notifyRepositoryStateChanged(_repository);
    }

    /**
     * Every dataset in the repository, this one included.
     */
    @Override
    public List<String> getRelatedNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (DataSet ds : _repository.getDatasetList()) {
            result.add(ds.getName());
        }
        return result;
    }

    @Override
    public DatasetSelection getSelection() {
        return new DatasetSelection(_dataset, _repository);
    }
}
