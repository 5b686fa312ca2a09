package com.aldelix.trainer.model;

/**
 * Provides a method-hook in {@link LoadProfileEnumerator} for displaying and/or modifying the
 * hierarchy of objects contained in a <code>LoadProfile</code>.<br>
 * <br>
 * <b>Note that</b> - Encapsulates <code>TestCaseEnumerationListener</code>.
 * 
 */
public interface LoadProfileEnumerationListener extends TestCaseEnumerationListener
{
	/**
	 * Notes the beginning of a <code>LoadProfile</code> that we are enumerating.
	 * 
	 * @param profile LoadProfile to enumerate
	 * @throws RuntimeException if processing of <code>LoadProfile</code> fails to be complete
	 */
	public abstract void loadProfile(LoadProfile profile) throws RuntimeException;

	/**
	 * Notes the beginning of each <code>LoadProfileEntry</code> that we are enumerating
	 * 
	 * @param entry LoadProfileEntry to enumerate
	 * @throws RuntimeException if processing of <code>LoadProfileEntry</code> fails to be complete
	 */
	public abstract void loadProfileEntry(LoadProfileEntry entry) throws RuntimeException;
}
