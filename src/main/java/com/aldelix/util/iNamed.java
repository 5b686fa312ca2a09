package com.aldelix.util;

/**
 * Something that has a name a user sees and chooses, e.g. a test case or a dataset.
 */
public interface iNamed
{
	String getName();

	/** Renames it, e.g. to keep names unique within a repository. */
	void setName(String name);
}
