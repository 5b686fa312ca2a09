package com.dalvinia.plugin.wpicore.selections;

import com.dalvinia.repository.Repository;

/**
 * A selection of something held in a repository: a testcase, page, transaction, dataset, load
 * profile or load test result.
 */
public interface IRepositoryElementSelection {

    /**
     * @return the repository that holds the selected element
     */
    public abstract Repository getRepository();

}
