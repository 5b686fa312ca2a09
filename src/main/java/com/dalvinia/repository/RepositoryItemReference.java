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

/**
 * This class is meant to be used to provide an indirect reference to an object as
 * if it was a part of the same file.  However, the data is actually stored in a separate 
 * but cooperating item repository.
 * <P>
 * When serializing this object to an ExtendedWptObjectOutputStream, the item is stored in the
 * item repository and only its ID is written.  Byte arrays smaller than MINIMUM_SIZE_TO_SAVE are
 * written normally, since the overhead of a separate reference would equal or exceed their size.
 * If the Stream is not an ExtendedWptObjectOutputStream, then the item is resolved and written as 
 * though it never was a RepositoryItemReference.
 */
public class RepositoryItemReference<T> implements Serializable 
{	
	/*
	 * Create a reference that holds the given item.  This reference must be written to an
	 * ExtendedWptObjectOutputStream in order for the item to be stored in the item repository.
	 * Normal serialization will store the object as a normal serialized object.
	 */
	public RepositoryItemReference (T item)
	{
		super();
		this._hard_reference = item;
	}
	
	public RepositoryItemID getId()
	{
		return this._item_id;
	}
	
	/**
	 * Gets the item for this reference
	 * <P>
	 * Items loaded from the repository are only held through a WeakReference in an
	 * effort to keep the memory footprint low.
	 * 
	 * @return
	 * 		the object referenced by this reference
	 */
	@SuppressWarnings("unchecked")
	public T getItem()
	{
		// Returns null when there is no held item, the weak reference is empty or cleared, and
		// there is no repository and id to reload from.
		T item = null;
		
		//  If we have either a hard reference or a weak reference, then use it 
		//  immediately
		if (this._hard_reference != null)
			return this._hard_reference;
		else if (this._weak_reference != null) {
			if ((item = this._weak_reference.get()) != null)
				return item;
		}
		
		//  If we have not yet resolved this reference into an item, then try 
		//	to get it from the ItemRepository
		if (this._repository != null && this._item_id != null) {
			try {
			    // Only a weak reference to the loaded item is kept. Once it is cleared, the next
			    // call loads the item again from the repository.
				item = this._repository.getItem (this);
			    this._weak_reference = new WeakReference<T> (item);
			} catch (IOException e) {
				// A read failure is reported to the repository, and the caller gets null rather
				// than an exception.
				this._repository.reportFailure (this, ExtendedWptRepository.FailureOperation.READ, e);
				
				return null;
			}
		}
		
		return item;
	}
	
	/**
	 * Provides the functionality for making the reference operate transparently.
	 * <P>
	 * <UL>
	 * <LI> ExtendedWptObjectOutputStream - a held item, or an item from a different repository, is stored 
	 *      in the stream's repository and only the reference is written.
	 * <LI> TestConfigurationTransferStream - the reference is written without the held item.
	 * <LI> any other stream - the item is resolved and written in place of the reference.
	 * </UL>
	 * 
	 * @param stream
	 * @throws IOException
	 */
	private void writeObject (ObjectOutputStream stream) throws IOException, ClassNotFoundException
	{
	    T temp_item = null;
	    RepositoryItemID temp_id = null;
		
		ExtendedWptObjectOutputStream ewoo_stream;
		
		if (stream instanceof ExtendedWptObjectOutputStream) {
			ewoo_stream = (ExtendedWptObjectOutputStream) stream;

			//  It isn't null
			if (this._hard_reference != null) {
			    // Byte arrays of 0 to 19 bytes are written inline. Those of 20 bytes or more go to
			    // the item repository.
			    if (this._hard_reference instanceof byte[] && 
			            ((byte[])this._hard_reference).length < MINIMUM_SIZE_TO_SAVE)
			    {
			        //  Do nothing, use normal logic
			    } else {
    				try {
    					this._item_id = ewoo_stream.getRepository().storeItem (this._hard_reference, ewoo_stream.getContext());
    				    this._weak_reference = new WeakReference<T> (this._hard_reference);
    				    // After a successful store, only a weak reference is kept. If storeItem
    				    // throws, the hard reference stays set and the item is written inline by
    				    // defaultWriteObject.
    				    this._hard_reference = null;
    				} catch (IOException e) {
    				    ewoo_stream.getRepository().reportFailure (this, ExtendedWptRepository.FailureOperation.WRITE, e);
    					Debug.log.out ("RepositoryItemReference.writeObject() - unable to store this item: " + this._hard_reference);
    				}
			    }
				
			//  It was loaded from a different repository
			} else if (this._repository != null && this._repository.equals(ewoo_stream.getRepository()) == false) {
				T item = this.getItem();
	            if (item instanceof byte[] && 
	                    ((byte[])item).length < MINIMUM_SIZE_TO_SAVE)
	            {
	                //  Hold the item so normal serialization writes it inline
	                this._hard_reference = item;
	                this._item_id = null;
	            } else {
	                this._item_id = ewoo_stream.getRepository().storeItem (item, ewoo_stream.getContext());
	            }	
			}
			
			// From here on, later loads of this reference use the stream's repository.
			this._repository = ewoo_stream.getRepository();
			if (this._item_id != null)
				ewoo_stream.itemReferenced (this._item_id);
		} else if (stream instanceof TestConfigurationTransferStream) {
		    //  Write the reference without the held item; the item is restored after writing.
			if (this._hard_reference != null) {
			    // The item is set aside before writing and put back in the finally block.
			    temp_item = this._hard_reference;
			    this._hard_reference = null;
			}			
		} else {
            if (this._hard_reference == null) {
                // The id is cleared so that a plain stream receives only the item. Both are
                // restored in the finally block.
                this._hard_reference = this.getItem();
                temp_id = this._item_id;
                this._item_id = null;
            }
		}
		
		try {
		    stream.defaultWriteObject();
		} finally {
		    // The swap is undone only when an id was taken, so the in-memory reference goes back
		    // to resolving by id.
		    if (temp_id != null) {
		        this._hard_reference = null;
		        this._item_id = temp_id;
		    }
		    if (temp_item != null)
		        this._hard_reference = temp_item;
		}
	}	
	
    private void readObject (ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // _repository is transient. It is set again only for an ExtendedWptObjectInputStream; from
        // other streams the item arrives as the hard reference.
        stream.defaultReadObject();		
		
        if (stream instanceof ExtendedWptObjectInputStream) {
            ExtendedWptObjectInputStream ewoi_stream = (ExtendedWptObjectInputStream) stream;
            this._repository = ewoi_stream.getRepository();
            if (this._item_id != null)
                ewoi_stream.itemReferenced (this._item_id);
        }

    }
    
    public void delete()
    {
        // Does nothing unless the reference has both a repository and an id.
        if (this._repository != null && this._item_id != null)
            this._repository.getItemStorage().deleteItem (this);
    }
    
    public String toString ()
    {        
        StringBuilder builder = new StringBuilder ();
        
        if (this._item_id != null) {
            builder.append ("ItemID: ");
            builder.append (this._item_id);
            builder.append (" | ");
        }
        
        // Only items already in memory are shown, so toString never loads from the repository.
        T obj = this._hard_reference;
        if (obj == null && this._weak_reference != null)
            obj = this._weak_reference.get();
        
        if (obj != null) {
            if (obj instanceof byte[]) {
                builder.append (((byte[])obj).length);
                builder.append (" bytes");
            } else {
                builder.append (obj.getClass().getSimpleName());
                builder.append (":");
                builder.append (obj.toString());
            }
        }
        
        return builder.toString();
    }
	
    /** Repository where any re-loaded items originated from */
    protected transient ItemRepository _repository = null;
    
    /** ID that should be used to also load the original data */
    protected RepositoryItemID _item_id = null;
    
    /** Cached version of the original object */
    protected T _hard_reference = null;
    protected transient WeakReference<T> _weak_reference = null;
    
    /**
     * We are going to use this to detect when we should be creating an return a 
     * reference object ID rather than storing the byte[]
     */
    private static final int MINIMUM_SIZE_TO_SAVE = 20;
	
    /**
     * Changing this value stops previously serialized references from being read.
     */
    private static final long serialVersionUID = -1375441368545356038L;
}
