package com.dalvinia.repository.storage;

import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.repository.extended.RepositorySaveContext;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Where an extended repository keeps its items, beside its file.
 */
public interface ItemStorage
{
	/** Ties the storage to the repository saved in or read from the given file. */
	void init(ExtendedWptRepository repository, File wpt_file);

	/** Prepares the storage for reading and writing. */
	void open() throws IOException;

	<T> RepositoryItemID createItem(T content, RepositorySaveContext context) throws IOException;

	<T> T restoreItem(RepositoryItemReference<T> reference) throws IOException;

	/** Schedules the item for deletion at the next {@link #close(Set)}. */
	void deleteItem(RepositoryItemReference item);

	/** Keeps an item that was scheduled for deletion. */
	void retainReference(RepositoryItemReference reference);

	/** The referrer's items are deleted at the next close, unless it is added back. */
	void referrerRemoved(RepositoryItemReferrer referrer);

	void referrerAdded(RepositoryItemReferrer referrer);

	/** Ends a save: deletes what is no longer referred to and saves the index. */
	void close(Set<RepositoryItemID> referenced_item_ids) throws IOException;

	void runPostSaveIntegrityCheck(Set<RepositoryItemID> referenced_item_ids);

	void runPostOpenIntegrityCheck(Set<RepositoryItemID> referenced_item_ids);

	int getItemCount();

	long getTotalItemSize();

	File getLocation();
}
