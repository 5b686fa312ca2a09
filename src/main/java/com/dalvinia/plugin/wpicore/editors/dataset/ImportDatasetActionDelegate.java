package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.editors.BaseDatasetEditor;
import com.dalvinia.plugin.wpicore.editors.BaseDatasetInput;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

/**
 * Action delegate class to launch the dataset import dialog.
 */
public class ImportDatasetActionDelegate
    implements IWorkbenchWindowActionDelegate
{
    private IWorkbenchWindow _window;

    public void dispose()
    {
        // Nothing to do
    }

    public void init(IWorkbenchWindow window)
    {
        _window = window;
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        // Nothing to do
    }

    /**
     * Does the work for the import dataset action.
     *
     * @param action action that triggered this delegate
     */
    public void run(IAction action)
    {
        List<Repository> repositories = RepositoryManager.getInstance().getRepositoryList();
        Repository active_repo = null;

        // Does nothing at all when no navigator view is open.
        if (NavigatorManager.getInstance().findOpenNavigatorView() == null)
            return;

        active_repo = NavigatorManager.getInstance().getNavigatorView().getSelectedRepo();
        // The fallback assumes at least one repository exists; get(0) on an empty list throws.
        if (active_repo == null)
        {
            // Use the first available option
            active_repo = repositories.get(0);
        }

        // Create the import dialog for the given dataset and see if its canceled
        DatasetImportDialog import_dialog = new DatasetImportDialog(_window.getShell(), active_repo);
        // A cancelled dialog leaves the repository untouched.
        if (import_dialog.open() == Window.CANCEL)
            return;

        // Preview was canceled, don't add
        if (import_dialog.getDataset() == null)
            return;

        // If the dataset was created new then link it to the repository
        if (import_dialog.getImportConfig()._new_set)
        {
            // A new dataset is only attached. No editor can be open on it yet, so there is nothing
            // to refresh.
            active_repo.addDataset(import_dialog.getDataset());
        }
        else
        {
            // Set data
            DataSet result_dataset = active_repo.getDataset(import_dialog.getImportConfig()._name);
            // The imported rows go into the repository's own dataset, looked up by the configured
            // name. Only editors open on that dataset are refreshed below.
            result_dataset.importData(import_dialog.getDataset());

            // Find any editors that are open on the dataset and refresh them
            IEditorReference editors[] = _window.getActivePage().getEditorReferences();
            for (int i = 0; i < editors.length; i++)
            {
                IEditorInput input = null;
                try
                {
                    // An editor whose input cannot be restored is logged and skipped.
                    input = editors[i].getEditorInput();
                }
                catch (PartInitException e)
                {
                    Debug.log.out("ImportDatasetAction.run()", e);
                    continue;
                }
                if (input instanceof BaseDatasetInput)
                {
                    BaseDatasetInput dataset_input = (BaseDatasetInput) input;
                    // Dataset editor inputs record the repository by file path, so they are
                    // matched against getFilePath.
                    if (dataset_input.getRepositoryName().equals(active_repo.getFilePath()))
                    {
                        // Check whether the editor input is the dataset we imported to
                        if (result_dataset.getName().equals(dataset_input.getDatasetName()))
                        {
                            // Update value
                            IEditorPart open_editor = editors[i].getEditor(false);
                            // getEditor(false) does not restore an editor that was never created.
                            // A null result fails both instanceof tests, so that editor is
                            // skipped.
                            if (open_editor instanceof BaseDatasetEditor)
                            {
                                BaseDatasetEditor editor = (BaseDatasetEditor) open_editor;
                                editor.datasetAvailable(result_dataset);
                            }
                            else if (open_editor instanceof DatasetEditor)
                            {
                                DatasetEditor editor = (DatasetEditor) open_editor;
                                editor.refresh();
                            }
                        }
                    }
                }
            }
        }
    }
}
