package com.dalvinia.repository;

import com.dalvinia.repository.extended.ExtendedWptRepository.FailureOperation;
import com.dalvinia.repository.extended.RepositorySaveContext;
import com.dalvinia.repository.storage.ItemStorage;

import java.io.IOException;

/**
 * A repository that keeps large items apart from its main file and hands them out through
 * {@link RepositoryItemReference}s.
 */
public interface ItemRepository
{
	/** Stores the item and returns the id it can be read back with. */
	<T> RepositoryItemID storeItem(T item, RepositorySaveContext context) throws IOException;

	/** Reads the referenced item back; null when it can't be had. */
	<T> T getItem(RepositoryItemReference<T> reference) throws IOException;

	void reportFailure(RepositoryItemReference item_reference, FailureOperation operation, Exception exception);

	ItemStorage getItemStorage();
}
