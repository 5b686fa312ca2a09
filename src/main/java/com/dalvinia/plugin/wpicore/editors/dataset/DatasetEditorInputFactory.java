/*
 * Factory whose ID DatasetEditorInput reports. It rebuilds inputs from saved mementos and offers a
 * static helper that builds one from a repository path and a dataset name.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.dalvinia.plugin.wpicore.editors.BaseTestcaseInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class DatasetEditorInputFactory extends BaseTestcaseInputFactory
{
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorInputFactory";

    
    public static DatasetEditorInput createDatasetInput( String repositoryPath, String datasetName )
    { return new DatasetEditorInput(repositoryPath, datasetName);
    }
    
    /**
     * Returns a new DatasetEditorInput restored from the memento on every call.
     */
    public IAdaptable createElement( IMemento memento )
    {
        IAdaptable adaptable = null;
        adaptable = new DatasetEditorInput(memento);
        return adaptable;
    }
}
