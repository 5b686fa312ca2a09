package com.dalvinia.repository;

/**
 * An object of a repository (a testcase, a replay, a test result...) whose stored items are
 * deleted with it.
 */
public interface RepositoryItemReferrer
{
	RepositoryItemID getId();

	String getName();
}
