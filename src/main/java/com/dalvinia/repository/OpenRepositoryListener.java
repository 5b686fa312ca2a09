package com.dalvinia.repository;

/**
 * Told once how a requested repository open ended.
 */
public interface OpenRepositoryListener
{
	void repositoryOpened(Repository repository);

	/**
	 * @param name the file name that was to be opened
	 * @param reason one of the failure codes of {@link RepositoryManager}
	 */
	void repositoryOpenFailed(String name, int reason);
}
