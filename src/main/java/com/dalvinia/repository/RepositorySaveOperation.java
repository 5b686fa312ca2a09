/*
 * A save task handed to the save manager, carrying the repository, an optional destination, an
 * optional step to run once saved, and a process listener. The static factory chooses the concrete
 * type; only WptRepository has one.
 */
package com.dalvinia.repository;

import com.aldelix.process.iProcessListener;

import java.io.File;
import java.io.IOException;

public abstract class RepositorySaveOperation
{
    public abstract void performSave() throws IOException;
    public abstract void saveAndNotify() throws IOException;
    public abstract void notifyRepositorySaved();
    public abstract void setDestination (File destination);
    public abstract File getDestination();
    public abstract RepositorySaveCompletionOperation getSaveCompletionOperation();
    public abstract Repository getRepository();
        
    /*
     * @param repo
     *      the repository to save; only WptRepository is supported
     * @param destination
     *      where to save the file to
     */
    public static RepositorySaveOperation createSaveOperation (Repository repo, File destination, RepositorySaveCompletionOperation onSave, iProcessListener listener)
    {
        // Any other type, null included, gets UnsupportedOperationException.
        if (repo instanceof WptRepository)
            return new WptRepositorySaveOperation ((WptRepository)repo, destination, onSave, listener);
        else
            throw new UnsupportedOperationException ("No other repository types are supported");
    }
}
