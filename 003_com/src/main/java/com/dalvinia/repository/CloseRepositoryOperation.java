/*
 * Save-completion callback that, once a repository has been saved, removes it from the manager's
 * list and closes it without saving again.
 */
package com.dalvinia.repository;

public class CloseRepositoryOperation implements RepositorySaveCompletionOperation {

    CloseRepositoryOperation(RepositoryManager mgt) {
        if (mgt == null)
            throw new NullPointerException();
        _manager = mgt;
    }

    public void repositorySaved(WptRepository repository) {
    	_manager.closeWithoutSave(repository);
    }

    private final RepositoryManager _manager;
}
