/*
 * Editor input that identifies a dataset by repository and dataset name. It is built directly from
 * a repository path and name, or restored from a memento, and getFactoryId points at
 * DatasetEditorInputFactory for that restore. Equality and hashing use only the repository name
 * and the dataset name, so two inputs for the same dataset compare equal.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.dalvinia.plugin.wpicore.editors.BaseDatasetInput;
import com.dalvinia.util.Utils;

import org.eclipse.ui.IMemento;

public class DatasetEditorInput extends BaseDatasetInput
{    
    /** Used to construct editor input based on a repository and dataset names */
    public DatasetEditorInput( String repositoryPath, String datasetName )
    { super(repositoryPath, datasetName);
    }
    
    /** Used to restore editor input based on a serialized memento */
    public DatasetEditorInput( IMemento memento )
    { super(memento);
    }
    
    
    public String getFactoryId()
    { return DatasetEditorInputFactory.ID;
    }
    
    
    /**
     * Equal only to another DatasetEditorInput with the same repository name and dataset name,
     * compared through Utils.equal.
     */
    public boolean equals( Object object )
    {
        if( !(object instanceof DatasetEditorInput ) ) return false;
        DatasetEditorInput that = ( DatasetEditorInput ) object;
        return Utils.equal(this.getRepositoryName(), that.getRepositoryName()) && 
               Utils.equal(this.getDatasetName(), that.getDatasetName());
    }
    
    /**
     * XORs the class hash with hashes of the same two names that equals compares, so equal inputs
     * get equal hashes.
     */
    public int hashCode()
    {
        return this.getClass().hashCode() ^ 
               Utils.lookupHash(this.getRepositoryName()) ^ 
               Utils.lookupHash(this.getDatasetName());
    }
}
