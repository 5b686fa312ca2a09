/*
 * A standard object input stream that also carries the repository being loaded and collects the
 * ids of items that objects report while they are being deserialized. ExtendedWptRepository.open
 * reads this set afterwards for the storage integrity check.
 */
package com.dalvinia.repository.extended;

import com.aldelix.util.Debug;
import com.dalvinia.repository.RepositoryItemID;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.Set;

public class ExtendedWptObjectInputStream extends ObjectInputStream {
	public ExtendedWptObjectInputStream(InputStream in, ExtendedWptRepository repository) throws IOException {
		super(in);
		_repository=repository;
	}
	
	public ExtendedWptRepository getRepository(){
		return _repository;
	}
	
	private ExtendedWptRepository _repository;
	
	public void itemReferenced(RepositoryItemID item_id) {
		if(item_id==null){
			Debug.log.out("ExtendedWptObjectInputStream.itemReferenced() - ");
		}
		_referenced_items.add(item_id);
	}
	
	/**
	 * Returns the live set, not a copy.
	 */
	public Set<RepositoryItemID> getReferencedRepositoryItemIDs(){
		return _referenced_items;
	}
	
	/**
	 * A HashSet, so an item referenced several times is recorded once.
	 */
	private Set<RepositoryItemID> _referenced_items = new HashSet<RepositoryItemID>();
}
