package com.dalvinia.repository;

import com.aldelix.trainer.controller.engines.TestConfigurationTransferStream;
import com.aldelix.util.Debug;
import com.dalvinia.repository.extended.ExtendedWptObjectInputStream;
import com.dalvinia.repository.extended.ExtendedWptObjectOutputStream;
import com.dalvinia.repository.extended.ExtendedWptRepository;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;

/** Reference to an item in a Repository. However, the item referenced can be accessed without
 * including a reference to the Repository itself (for example, in the case of a copy/paste
 * operation).
 */
public class RepositoryItemReference<T> implements Serializable {
	/** Define constructors for the class
	 */
	public RepositoryItemReference(T item) {
		_hard_reference = item;
	}
	
	/** Retrieve the ID associated with this reference.
	 */
	public RepositoryItemID getId() {
		return _item_id;
	}
	
	/** Retrieve the item associated with this reference. First, see if there is a hard reference to the
	 * item. If that fails, see if there is still a weak reference to the item. If that fails, retrieve the
	 * item from the repository
	 */
	@SuppressWarnings("unchecked")
	public T getItem() {
		// Lookup order is hard reference, then weak reference, then a reload from the repository.
		if(_hard_reference!=null) return _hard_reference;
		
		if(_weak_reference!=null) {
			T item = _weak_reference.get();
			if(item!=null) return item;
		}
		
		// Without a repository and an ID there is nowhere to reload from, so a collected item
		// yields null.
		if(_repository==null || _item_id==null) return null;
		
		try {
			// Only a weak reference is kept after a reload, so the item may be read again once it
			// is collected. On a read failure the failure is reported and null is returned.
			Object loaded_item = _repository.getItem(this);
			_weak_reference = (WeakReference<T>) new WeakReference(loaded_item);
			return (T) loaded_item;
		} catch (IOException e) {
			_repository.reportFailure(this, ExtendedWptRepository.FailureOperation.READ, e);
		}
		return null;
	}

	// -----------------------------------------------------------------------
	// Routines to implement the Serializable interface to properly store this item
	// -----------------------------------------------------------------------
	private void writeObject(ObjectOutputStream stream) throws IOException, ClassNotFoundException {
		T temp_item = null;
		RepositoryItemID temp_id = null;
		
		// On an extended stream the item goes to the repository's item storage and only its ID is
		// serialized.
		if(stream instanceof ExtendedWptObjectOutputStream) {
			ExtendedWptObjectOutputStream ewoo_stream = (ExtendedWptObjectOutputStream) stream;
			// Byte arrays shorter than MINIMUM_SIZE_TO_SAVE (20) stay inline. On a successful
			// store the hard reference becomes weak, so a later write does not store the item
			// again. On failure it stays inline.
			if(_hard_reference!=null && !(_hard_reference instanceof byte[] && ((byte[]) _hard_reference).length < MINIMUM_SIZE_TO_SAVE)) {
				try {
					_item_id = ewoo_stream.getRepository().storeItem(_hard_reference, ewoo_stream.getContext());
					_weak_reference = new WeakReference<T>(_hard_reference);
					_hard_reference = null;
				} catch (IOException e) {
					ewoo_stream.getRepository().reportFailure(this, ExtendedWptRepository.FailureOperation.WRITE, e);
					Debug.log.out("RepositoryItemReference.writeObject() - unable to store this item: "+_hard_reference);
				}
			} else {
				// An item stored in a different repository is fetched and stored again, so the ID
				// refers to the target's storage.
				if(_repository!=null && !_repository.equals(ewoo_stream.getRepository())) {
					Object item = this.getItem();
					if(!(item instanceof byte[]) || ((byte[]) item).length >= MINIMUM_SIZE_TO_SAVE) {
						_item_id = ewoo_stream.getRepository().storeItem(item, ewoo_stream.getContext());
					} else {
						_hard_reference = (T) item;
						_item_id = null;
					}
				}
			}
			// _repository is transient, so it is rebound to the stream's repository on every
			// extended write.
			_repository = ewoo_stream.getRepository();
			if(_item_id!=null) {
				ewoo_stream.itemReferenced(_item_id);
			}
		} else if(stream instanceof TestConfigurationTransferStream) {
			// For a transfer stream the item is left out of the output and only the ID is written.
			// The finally block puts the item back.
			if(_hard_reference!=null) {
				temp_item = _hard_reference;
				_hard_reference = null;
			}
		} else {
			// A plain stream carries the item itself and no ID, so it can be read without a
			// repository. The finally block restores the ID-only state.
			if(_hard_reference==null) {
				_hard_reference = this.getItem();
				temp_id = _item_id;
				_item_id = null;
			}
		}
		
		try {
			stream.defaultWriteObject();
		} finally {
			if(temp_id!=null) {
				_hard_reference = null;
				_item_id = temp_id;
			}
			if(temp_item!=null) {
				_hard_reference = temp_item;
			}
		}

	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// Only an extended stream rebinds the repository. Otherwise getItem can rely only on
		// whatever _hard_reference was deserialized.
		if(stream instanceof ExtendedWptObjectInputStream) {
			ExtendedWptObjectInputStream ewoi_stream = (ExtendedWptObjectInputStream) stream;
			_repository = ewoi_stream.getRepository();
			if(_item_id!=null) {
				ewoi_stream.itemReferenced(_item_id);
			}
		}
	 }
	 
	/** Delete this item from the repository
	 */
	public void delete() {
		// Items never stored (no ID or repository) have nothing to delete.
		if(_repository!=null && _item_id!=null)
			_repository.getItemStorage().deleteItem(this);
	}
	 
	/** Retrieve a string representation (for debugging purposes).
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if(_item_id!=null) {
			builder.append("ItemID: ");
			builder.append(_item_id);
			builder.append(" | ");
		}
		
		T item = _hard_reference;
		if(item==null && _weak_reference!=null) item = _weak_reference.get();
		
		if(item!=null) {
			if(item instanceof byte[]) {
				builder.append(((byte[]) item).length);
				builder.append(" bytes");
			} else {
				builder.append(item.getClass().getSimpleName());
				builder.append(":");
				builder.append(item.toString());
			}
		}
		return builder.toString();
	}
	
	// -----------------------------------------------------------------------
	// Members of the class
	// -----------------------------------------------------------------------
	/** Repository to which this item contributes */
	protected transient ItemRepository _repository = null;

	/** RepositoryID associated with this item */
	protected RepositoryItemID _item_id = null;

	/** Keep a hard reference to the item until the first time it is needed. Then we can switch to
	 * using a weak reference or no reference at all
	 */
	protected T _hard_reference = null;
	
	/** Keep a weak reference to the item, until it is needed or changed (in which case we no longer
	 * hold this weak reference).
	 */
	protected transient WeakReference<T> _weak_reference = null;
	
	/** Minimum size (in bytes) to save a byte array to disk */
	private static final int MINIMUM_SIZE_TO_SAVE = 20;
	
	private static final long serialVersionUID = -1375441368545356038L;

}
