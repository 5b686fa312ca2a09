/*
 * Callback run once a repository has been written to disk.
 */
package com.dalvinia.repository;

public interface RepositorySaveCompletionOperation {

    public void repositorySaved(WptRepository repository);

}
