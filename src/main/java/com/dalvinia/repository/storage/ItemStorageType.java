package com.dalvinia.repository.storage;

/**
 * How an item is kept in an item storage.
 */
public enum ItemStorageType
{
	/** Raw bytes. */
	BYTES,
	/** A serialized object. */
	OBJECT
}
