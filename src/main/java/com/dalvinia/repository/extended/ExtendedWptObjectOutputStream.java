/*
 * A standard object output stream that also carries the target repository, one
 * RepositorySaveContext and the set of item ids referenced during the write. Referrers'
 * writeObject uses the context to track which objects are nested inside which, and saveTrainerFile
 * passes the collected ids to the storage's close.
 */
package com.dalvinia.repository.extended;

import com.aldelix.util.Debug;
import com.dalvinia.repository.ItemRepository;
import com.dalvinia.repository.RepositoryItemID;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class ExtendedWptObjectOutputStream extends ObjectOutputStream {
	public ExtendedWptObjectOutputStream(OutputStream out, ItemRepository repo) throws IOException {
		super(out);
		_repo = repo;
	}

	public RepositorySaveContext getContext() {
		return _context;
	}

	public ItemRepository getRepository() {
		return _repo;
	}
	
	public Set<RepositoryItemID> getReferencedRepositoryItemIDs(){
		return _referenced_items;
	}

	public void itemReferenced(RepositoryItemID item_id) {
		if(item_id.asString().equals("a73a806b-1294-4217-b8f7-6c8b2244c124")){
			Debug.log.out("SimpleFileItemStorage.retainReference() - here it is!");
		}
		_referenced_items.add(item_id);
	}

	/**
	 * One context per stream, so each save starts with an empty object stack.
	 */
	private RepositorySaveContext _context = new RepositorySaveContext();
	private ItemRepository _repo;
	/**
	 * Duplicate ids collapse into a single entry.
	 */
	private Set<RepositoryItemID> _referenced_items = new HashSet<RepositoryItemID>();
}
