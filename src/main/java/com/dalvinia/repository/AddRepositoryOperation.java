/*
 * After a save completes, appends the saved repository to the manager's observable list of open
 * repositories.
 */
package com.dalvinia.repository;

public class AddRepositoryOperation implements RepositorySaveCompletionOperation
{
    private final RepositoryManager _manager;
    
    AddRepositoryOperation(RepositoryManager manager)
    {
        // A null manager fails here at construction rather than later when the save completes.
        if (manager == null)
            throw new NullPointerException();
        _manager = manager;
    }

    public void repositorySaved(WptRepository repo)
    {
        _manager.getRepositoryList().add(repo);
    }
}
