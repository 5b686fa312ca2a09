/*
 * After a save completes, removes the repository from the manager's open list and closes it
 * without another save.
 */
package com.dalvinia.repository;

public class CloseRepositoryOperation implements RepositorySaveCompletionOperation
{
    private final RepositoryManager _manager;
    
    CloseRepositoryOperation(RepositoryManager manager)
    {
        // A null manager fails here at construction rather than when the save completes.
        if (manager == null)
            throw new NullPointerException();
        _manager = manager;
    }

    public void repositorySaved(WptRepository repo)
    {
        _manager.closeWithoutSave(repo);
    }
}
