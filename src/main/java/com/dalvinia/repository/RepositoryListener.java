package com.dalvinia.repository;

/**
 * Told when an item (a testcase, dataset, load profile, test result...) is added to or removed
 * from a repository.
 */
public interface RepositoryListener
{
	void itemAdded(Repository repository, Object item);

	void itemRemoved(Repository repository, Object item);
}
