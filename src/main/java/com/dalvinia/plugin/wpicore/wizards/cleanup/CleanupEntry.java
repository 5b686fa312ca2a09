package com.dalvinia.plugin.wpicore.wizards.cleanup;

/**
 * One item the repository cleanup wizard can remove: a test case, its content, a replay, a data
 * set or a load test result. Its toString is the text shown in the selector's list.
 */
public interface CleanupEntry
{
	/**
	 * Removes the item from the repository.
	 */
	public void remove();
}
