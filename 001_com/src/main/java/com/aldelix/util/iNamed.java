package com.aldelix.util;

/**
 * Something that has a name a user sees and chooses, e.g. a test case or a dataset.
 */
public interface iNamed
{
	String getName();
}
