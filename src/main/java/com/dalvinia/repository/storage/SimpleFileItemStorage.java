/*
 * Stores repository items as individual gzip-compressed files, named by item id, in a folder
 * beside the wpt file. A SimpleFileItemIndex records each item's type and referrers. init sets the
 * folder and repository, open creates the folder and loads or starts an index, and only then can
 * createItem and restoreItem write and read item files. Deletions are deferred: deleteItem and
 * referrerRemoved only record requests, and close applies them, keeping any id referenced during
 * the save, before saving the index. The integrity checks compare expected ids, index entries and
 * the files on disk, and only log mismatches.
 */
package com.dalvinia.repository.storage;

import com.aldelix.io.ProgressInputStream;
import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.repository.OpenProgressAdapter;
import com.dalvinia.repository.OpenProgressListener;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.repository.extended.ExtendedWptRepository.FailureOperation;
import com.dalvinia.repository.extended.RepositorySaveContext;
import com.dalvinia.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A files-in-folder storage mechanism.
 * 
 * The SFIS uses SimpleFileItemIndex in order to track which items exist on disk, and ascertain
 * whether they should exist, so that you're notified of weirdness.
 */
public class SimpleFileItemStorage implements ItemStorage {

	@Override
	public void init(ExtendedWptRepository repository, File wpt_file) {
		// The folder is a sibling of the wpt file. Nothing is created until open.
		_item_folder = new File(wpt_file.getParentFile(), createFolderName(wpt_file));
		_repository = repository;
	}
	
	private static String createFolderName(File file) {
		// A ".wptx" suffix is trimmed with StringUtils.trimToEnd before "_files" is appended. Any
		// other name keeps its suffix, so "trip.wpt" gives "trip.wpt_files".
		if (file.getName().endsWith(".wptx")) {
			return StringUtils.trimToEnd(file.getName(), ".wptx") + EXTENSION;
		}
		return file.getName() + EXTENSION;
	}
	
	@Override
	public <T> RepositoryItemID createItem(T content, RepositorySaveContext context) throws IOException {
		
		byte[] bytes_to_write;
		ItemStorageType type;
		String type_detail = null;
		
		// byte[] is tested first because arrays are also Serializable. Raw bytes are stored
		// without Java serialization.
		if (content instanceof byte[]) {
			bytes_to_write = (byte[])content;
			type = ItemStorageType.BYTES;
		} else if (content instanceof Serializable) {
			ByteArrayOutputStream bytes_outstream = new ByteArrayOutputStream();
			ObjectOutputStream outstream = new ObjectOutputStream(bytes_outstream);
			outstream.writeObject(content);
			outstream.close();
			bytes_to_write = bytes_outstream.toByteArray();
			type = ItemStorageType.OBJECT;
			// The simple class name is kept only as detail text in the index entry.
			type_detail = content.getClass().getSimpleName();
		} else {
			// This throws before anything is registered in the index.
			throw new UnsupportedOperationException("Cannot store object of type " + content.getClass().getSimpleName());
		}
		
		// The id is reserved in the index before its file is written. The catch below removes the
		// entry again if writing fails.
		RepositoryItemID id = _index.createItem(context, type, type_detail);
		try {
			int buffer_size = SystemProperties.getInstance().getWptIoBufferSize();
			// The layers are buffering, then gzip, then the file named by the id string. Closing
			// the outer stream flushes and closes the whole chain.
			OutputStream outstream = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(getFileForItem(id)), buffer_size), buffer_size);
			try {
				outstream.write(bytes_to_write);
			} finally {
				outstream.close();
			}
			return id;
		} catch (IOException e) {
			_index.remove(id);
			throw e;
		}
	}
	
	private File getFileForItem(RepositoryItemID id) {
		return new File(_item_folder, id.asString());
	}
	
	@Override
	public void referrerRemoved(RepositoryItemReferrer referrer) {
		// Only recorded here. The cleanup happens in close, and referrerAdded cancels a pending
		// removal through the set's equals and hashCode lookup.
		_referrers_removed.add(referrer);
	}

	@Override
	public void referrerAdded(RepositoryItemReferrer referrer) {
		_referrers_removed.remove(referrer);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T restoreItem(RepositoryItemReference<T> reference) throws IOException {
		int buffer_size = SystemProperties.getInstance().getWptIoBufferSize();
		File file = getFileForItem(reference.getId());
		// A missing file is reported to the repository as a read failure, and null is returned
		// instead of an exception.
		if (!file.exists()) {
			_repository.reportFailure(reference, FailureOperation.READ, new FileNotFoundException(file.getCanonicalPath()));
			return null;
		}
		OpenProgressListener listener = RepositoryManager.getInstance().getOpenProgressListener();
		
		
		SimpleFileItemIndexEntry entry = _index.getEntry(reference.getId());
		// The file exists without an index entry. Depending on the flag, this either returns null
		// or rebuilds an entry by sniffing the content.
		if (entry == null) {
		  Debug.log.out("SimpleFileItemStorage - file found, but no entry in index? " + reference.getId().asString());
		  
		  if (!DEBUG_ATTEMPT_RESTORE_MISSING_INDEX) {
		    return null;
		  }
		  
      // guess the item type from whether the content starts with the serialization stream header
      InputStream in = new FileInputStream(file);
      try {
	      in = new GZIPInputStream(in);
	      in = new DataInputStream(in);
	  
	      ItemStorageType assumed_type;
	      // Reads the first two decompressed bytes. A Java serialization stream begins with
	      // STREAM_MAGIC, so a match is treated as OBJECT and anything else as BYTES. An item
	      // shorter than two bytes makes readShort throw EOFException.
	      if (((DataInputStream) in).readShort() == ObjectStreamConstants.STREAM_MAGIC) {
	        assumed_type = ItemStorageType.OBJECT;
	      } else {
	        assumed_type = ItemStorageType.BYTES;
	      }
	      entry = new SimpleFileItemIndexEntry(reference.getId(), assumed_type, "(recovered item from missing index)");
	      // The recovered entry has no referrers. Unless the entry is referenced during the save,
	      // a close that processes any removed referrer will therefore delete its file.
	      _index.storeRecoveredEntry(entry);
      } finally {
        in.close();
      }
		}
		
		ItemStorageType type = entry.getType();
		switch (type) {
		case BYTES:
			// Whole-file progress goes from 0 of 1 to 1 of 1, while ProgressInputStream reports
			// byte-level progress through the adapter.
			listener.fileProgress(0, 1);
			InputStream instream = new BufferedInputStream(new ProgressInputStream(new FileInputStream(file), new OpenProgressAdapter(listener, file)), buffer_size);
			byte[] data;
			try {
				// If the GZIPInputStream constructor throws, instream still points at the buffered
				// stream, so the finally still closes the file.
				instream = new GZIPInputStream(instream, buffer_size);
				data = StreamUtils.readAndSaveAvailableBytes(instream, null, false);
			} finally {
				instream.close();
			}
			listener.fileProgress(1, 1);
			return (T)data;
		case OBJECT:
			listener.fileProgress(0, 1);
			InputStream obj_instream = new BufferedInputStream(new ProgressInputStream(new FileInputStream(file), new OpenProgressAdapter(listener, file)), buffer_size);
			ObjectInputStream objstream;
			try {
				// The ObjectInputStream constructor reads the stream header, so a failure here
				// closes the raw chain before rethrowing.
				objstream = new ObjectInputStream(new GZIPInputStream(obj_instream, buffer_size));
			} catch (IOException e) {
				obj_instream.close();
				throw e;
			}
			try {
				T result = (T) objstream.readObject();
				return result;
			} catch (ClassNotFoundException e) {
				// A missing class is reported as a read failure and yields null. The finally still
				// closes the stream and marks progress complete.
				_repository.reportFailure(reference, FailureOperation.READ, e);
				return null;
			} finally {
				objstream.close();
				listener.fileProgress(1, 1);
			}
		}
		// Reached only for a type the switch does not handle.
		_repository.reportFailure(reference, FailureOperation.READ, new Exception("Don't know how to restore type " + type));
		return null;
	}

	@Override
	public void deleteItem(RepositoryItemReference item) {
		// Deletion is deferred to close, and retainReference can cancel it before then.
		_items_to_be_deleted.add(item.getId());
	}
	
	@Override
	public void retainReference(RepositoryItemReference reference) {
		if (_items_to_be_deleted.remove(reference.getId())) {
			Debug.log.out("SimpleFileItemStorage.retainReference() - retained an item that was scheduled for deletion: " + reference);
		}
	}
	

	@Override
	public void close(Set<RepositoryItemID> referenced_item_ids) throws IOException {
		// First pass: for each removed referrer, delete the entries left with no referrers. Ids
		// referenced during this save are logged and kept.
		for (RepositoryItemReferrer referrer : _referrers_removed) {
			List<SimpleFileItemIndexEntry> entries_to_remove = _index.referrerRemoved(referrer);
			for (SimpleFileItemIndexEntry entry : entries_to_remove) {
				if (referenced_item_ids.contains(entry.getId())) {
					Debug.log.out("SimpleFileItemStorage.close() - item " + entry.getId() + " was referenced during the save, but should be deleted because " + referrer.getId() + " was deleted");
				} else {
					deleteItemFromDisk(entry.getId());
				}
			}
		}
		
		// Second pass: apply explicit deleteItem requests, with the same exception for ids
		// referenced during the save.
		for (RepositoryItemID id : _items_to_be_deleted) {
		  if (referenced_item_ids.contains(id)) {
		    Debug.log.out("SimpleFileItemStorage.close() - item " + id + " was referenced during the save, but was scheduled to be deleted");
		  } else {
		    deleteItemFromDisk(id);
		  }
		}
		
		// The index is saved last, so it reflects the entries removed by deleteItemFromDisk.
		_index.save(_item_folder);
	}
	
	private void deleteItemFromDisk(RepositoryItemID id) throws IOException {
	  File file = getFileForItem(id);
    if (file.exists()) {
      // The index entry is dropped only when the file delete succeeds. A missing or undeletable
      // file leaves its entry in the index.
      if (file.delete()) {
        _index.remove(id);
      } else {
        Debug.log.out("SimpleFileItemStorage.referrerRemoved() - unable to delete item file: " + file);     
      }
    } else {
      Debug.log.out("SimpleFileItemStorage.referrerRemoved() - file for item is missing: " + file);
    }
	}
	
	@Override
	public void runPostSaveIntegrityCheck(Set<RepositoryItemID> ids) {
	  // The caller's set is changed: each id matched to a file is removed, so the ids left at the
	  // end are those without a file.
	  for (RepositoryItemID id : ids) {
	    if (_index.getEntry(id) == null) {
	      Debug.log.out("SimpleFileItemStorage.runPostSaveIntegrityCheck() - Found an RepositoryItemId that is not in the index: " + id);
	    }
	  }
	  
	  File[] files = _item_folder.listFiles();
	  if (files == null) {
	    Debug.log.out("SimpleFileItemStorage.runPostSaveIntegrityCheck() - why is the list of files null?");
	    return;
	  }
    for (File file : files) {
      if (!_index.isIndexFile(file)) {
        String name = file.getName();
        UuidItemId id;
        try {
          // Names that are not index files must parse as UUIDs. Any other name is logged and
          // skipped.
          id = new UuidItemId( UUID.fromString(name) );
        } catch (IllegalArgumentException e) {
          Debug.log.out("SimpleFileItemStorage.runPostSaveIntegrityCheck() - Found a file that is not a RepositoryItem: " + file);
          continue;
        }
        if (ids.contains(id)) {
          ids.remove(id);
        } else {
          Debug.log.out("SimpleFileItemStorage.runPostSaveIntegrityCheck() - Found an orphaned RepositoryItem: " + id);
        }
      }
    }
    for (RepositoryItemID id : ids) {
      Debug.log.out("SimpleFileItemStorage.runPostSaveIntegrityCheck() - Close referenced a RepositoryItem that does not have a corresponding file: " + id);
    }
	}
	
	@Override
	public void runPostOpenIntegrityCheck(Set<RepositoryItemID> referenced_item_ids) {
	  for (RepositoryItemID id : referenced_item_ids) {
	    if (_index.getEntry(id) == null) {
	      Debug.log.out("SimpleFileItemStorage.runPostOpenIntegrityCheck() - A referenced item is missing from the index: " + id);
	      // An existing file means restoreItem could rebuild the entry through its recovery path.
	      if (getFileForItem(id).exists()) {
	        Debug.log.out("SimpleFileItemStorage.runPostOpenIntegrityCheck() - but it exists on disk, so it could be restored.");
	      }
	    }
	  }
	  
	  // This is a copy, so entries can be removed as files are matched. Whatever remains are
	  // entries with no file on disk.
	  Map<RepositoryItemID, SimpleFileItemIndexEntry> entries = _index.getEntries();
	  
	  File[] files = _item_folder.listFiles();
	  if (files == null) {
	    Debug.log.out("SimpleFileItemStorage.runPostOpenIntegrityCheck() - why is the list of files null?");
	    return;
	  }
	  
	  for (File file : files) {
	    if (!_index.isIndexFile(file)) {
	      SimpleFileItemIndexEntry entry;
	      try {
	        // remove returns null for a valid UUID name that has no entry, which is logged below.
	        entry = entries.remove( new UuidItemId(UUID.fromString(file.getName())) );
	      } catch (IllegalArgumentException e) {
	        Debug.log.out("SimpleFileItemStorage.runPostOpenIntegrityCheck() - Found a file that is not a RepositoryItem: " + file);
	        continue;
	      }
	      if (entry == null) {
	        Debug.log.out("SimpleFileItemStorage.runPostOpenIntegrityCheck() - this file is not in the index: " + file.getName());
	      }
	    }
	  }
	  
	  if (entries.size() > 0) {
	    Debug.log.out("SimpleFileItemStorage.runPostOpenIntegrityCheck() - " + entries.size() + " entries in the index are missing from disk:");
	    for (RepositoryItemID id : entries.keySet()) {
	      Debug.log.out( entries.get(id).toString() );
	    }
	  }
	}
	
	@Override
	public void open() throws IOException {
		// A folder path that exists as a non-directory, or that cannot be created, raises
		// IllegalArgumentException.
		if (_item_folder.exists()) {
			if (!_item_folder.isDirectory()) {
				throw new IllegalArgumentException("Location is not a folder: " + _item_folder);
			}
		} else {
			if (!_item_folder.mkdir()) {
				throw new IllegalArgumentException("Location does not exist and cannot be created: " + _item_folder);
			}
		}
		
		try {
		  // A missing index file silently starts an empty index, and other read errors are logged
		  // first. Items then depend on the recovery path in restoreItem.
		  _index = SimpleFileItemIndex.open(_item_folder);
		} catch (IOException ex) {
		  if (!(ex instanceof FileNotFoundException)) {
		    Debug.log.out("SimpleFileItemStroage.open - error opening index: ", ex);
		  }
		  _index = new SimpleFileItemIndex();
		}
	}
	
	@Override
	public int getItemCount() {
		// Index files are subtracted from the count. For example, 12 files including "index" and
		// "index.txt" give 10.
		File[] files = _item_folder.listFiles();
		if (files == null) {
			return 0;
		}
		int num_files = files.length;
		if (_index != null) {
		  num_files -= _index.getNumberIndexFiles(_item_folder);
		}
		return num_files;
	}
	
	@Override
	public long getTotalItemSize() {
		long total_size = 0L;
		// Sums every file's length, then subtracts the lengths of the index files.
		File[] files = _item_folder.listFiles();
		if (files != null) {
			for (File file : files) {
				total_size += file.length();
			}
		}
		if (_index != null) {
		  total_size -= _index.getIndexFilesSize(_item_folder);
		}
		return total_size;
	}
	
	/**
	 * Works from the wpt file alone, without init or open.
	 */
	public static boolean isPresent(File file) {
		String name = createFolderName(file);
		return new File(file.getParent(), name).exists();
	}
	
	@Override
	public File getLocation() {
		return _item_folder;
	}
	

	/**
	 * Null until open runs, which is why getItemCount and getTotalItemSize check it.
	 */
	private SimpleFileItemIndex _index;
	
	private Set<RepositoryItemReferrer> _referrers_removed = new HashSet<RepositoryItemReferrer>();
	private Set<RepositoryItemID> _items_to_be_deleted = new HashSet<RepositoryItemID>();

	private File _item_folder;
	private ExtendedWptRepository _repository;
	
	private static final String EXTENSION = "_files";
	
	/**
	 * When true, restoreItem rebuilds missing index entries instead of returning null.
	 */
	private static boolean DEBUG_ATTEMPT_RESTORE_MISSING_INDEX = true;

}
