/*
 * Save-completion callback that appends the just-saved repository to the manager's observable
 * repository list. The constructor rejects a null manager.
 */
package com.dalvinia.repository;

public class AddRepositoryOperation implements RepositorySaveCompletionOperation {

    AddRepositoryOperation(RepositoryManager mgt) {
        if (mgt == null)
            throw new NullPointerException();
        _manager = mgt;
    }

    @SuppressWarnings("unchecked")
	public void repositorySaved(WptRepository repository) {
        _manager.getRepositoryList().add(repository);
    }

    private final RepositoryManager _manager;
}
