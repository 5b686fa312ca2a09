package com.dalvinia.repository;

import java.io.Serializable;

/**
 * Identifies an item kept in a repository's item storage, or an object that refers to such items.
 * Equal ids name the same item, also after being written and read back.
 */
public interface RepositoryItemID extends Serializable
{
	/** The id as text, unique within its repository, e.g. a file name in the item storage. */
	String asString();
}
