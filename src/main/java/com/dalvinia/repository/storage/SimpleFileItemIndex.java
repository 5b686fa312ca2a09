/*
 * Keeps a map from item id to an entry holding the item's storage type, detail text and the
 * referrers that point at it. save persists it by Java-serializing the whole index into a file
 * named "index" in the item folder, then writes a readable "index.txt" listing, and open reads
 * that serialized file back. createItem allocates a fresh id and registers the creating referrer.
 * referrerRemoved detaches a referrer and returns the entries left with none, and the caller is
 * expected to delete those and call remove. The mutating and reading methods synchronize on the
 * index instance, but open, exists and the file helpers do not.
 */
package com.dalvinia.repository.storage;

import com.aldelix.util.Debug;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.RepositorySaveContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An index of items maintained within the structure in the simple/folder storage.
 */
public class SimpleFileItemIndex implements Serializable {
  /**
   * Create a new item in the index.
   *
   * @param type
   * @param type_detail
   */

  public synchronized RepositoryItemID createItem(RepositorySaveContext context, ItemStorageType type, String type_detail) {
    // generate ids until one is found that is not already in the index
    RepositoryItemID id = new UuidItemId();
    // Draws new ids until one is not already a key, so an existing entry is never overwritten.
    while (_entries.get(id) != null) {
      id = new UuidItemId();
    }

    SimpleFileItemIndexEntry entry = new SimpleFileItemIndexEntry(id, type, type_detail);
    _entries.put(id, entry);
    
    // The referrer is picked by storage type from the save context. When it is null the entry
    // keeps zero referrers, so any later referrerRemoved call returns it as removable.
    RepositoryItemReferrer referrer = context.getReferrer(type);  // could be null
    if (referrer == null) {
      Debug.log.out("SimpleFileItemIndex.createItem() - how can there be no referrer?");
    } else {
      entry.addReferrer(referrer);
    }
    return id;
  }
  
  public synchronized void remove(RepositoryItemID id) {
    // A missing id is only logged, so removing the same id twice does no harm.
    if (_entries.remove(id) == null) {
      Debug.log.out("SimpleFileItemIndex.remove() - item does not exist: " + id);      
    }
  }
  
  /**
   * Entries are not removed here. Every returned entry has zero referrers, including ones that
   * already had none before this call.
   */
  public synchronized List<SimpleFileItemIndexEntry> referrerRemoved(RepositoryItemReferrer referrer) {
    List<SimpleFileItemIndexEntry> entries_to_remove = new ArrayList<SimpleFileItemIndexEntry>();
    for (SimpleFileItemIndexEntry entry : _entries.values()) {
      entry.removeReferrer(referrer.getId());
      if (entry.getNumberReferrers() == 0) {
        entries_to_remove.add(entry);
      }
    }
    return entries_to_remove;
  }
  
  public synchronized SimpleFileItemIndexEntry getEntry(RepositoryItemID id) {
    return _entries.get(id);
  }
  
  /**
   * Try to recover from a missing index.
   * 
   * There's a risk that the item entry could be different from the actual item since the index wasn't saved...
   * @param entry
   */
  public synchronized void storeRecoveredEntry(SimpleFileItemIndexEntry entry) {
    RepositoryItemID id = entry.getId();
    // An existing entry wins and the recovered guess is dropped.
    if (_entries.containsKey(id)) {
      return;  // shouldn't happen
    }
    _entries.put(id, entry);    
  }
  
  
  public synchronized void save(File folder) throws IOException {
    ObjectOutputStream outstream = null;
    try {
      outstream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(getIndexFile(folder))));
      // Serializes this whole object, including the entry map and every entry's referrer map.
      outstream.writeObject(this);
    } finally {
      if (outstream != null) {
        outstream.close();
      }
    }
    // The text listing is written only after the binary index has been written and closed, so a
    // serialization failure leaves it untouched.
    writeTextIndex(folder);
  }
  
  public synchronized Map<RepositoryItemID, SimpleFileItemIndexEntry> getEntries() {
    // The map is copied so callers can remove keys without changing the index, but the entry
    // objects are shared.
    Map<RepositoryItemID, SimpleFileItemIndexEntry> entries = new HashMap<RepositoryItemID, SimpleFileItemIndexEntry>();
    for (RepositoryItemID id : _entries.keySet()) {
      entries.put(id, _entries.get(id));
    }
    return entries;
  }
  
  /**
   * Open the item index for reading.
   *
   * @param folder
   * @return a {@link SimpleFileItemIndex}
   * @throws IOException
   */
  public static SimpleFileItemIndex open(File folder) throws IOException {
    // Throws FileNotFoundException when no index has been saved yet.
    FileInputStream filestream = new FileInputStream(getIndexFile(folder));
    ObjectInputStream instream;
    try {
      instream = new ObjectInputStream(new BufferedInputStream(filestream));
    } catch (IOException e) {
      // No wrapper owns the file stream yet, so it must be closed here when the object stream
      // header cannot be read.
      filestream.close();
      throw e;
    }
    try {
      SimpleFileItemIndex index = (SimpleFileItemIndex)instream.readObject();
      return index;
    } catch (ClassNotFoundException e) {
      // ClassNotFoundException is wrapped so callers only handle IOException.
      throw new IOException("SimpleFileItemStorage.open() - unable to restore item index", e);
    } finally {
      instream.close();
    }
  }
  
  public static boolean exists(File folder) {
    return getIndexFile(folder).exists();
  }
  
  private void writeTextIndex(File folder) throws IOException {
    FileOutputStream outstream = new FileOutputStream(getTextIndex(folder));
    PrintWriter writer = new PrintWriter(outstream);
    // An entry's toString can span several lines: the id, type and detail, then one indented line
    // per referrer.
    for (SimpleFileItemIndexEntry entry : _entries.values()) {
      writer.println( entry.toString() );
    }
    writer.flush();
    outstream.close();
  }
  
  /**
   * Returns 0 to 2, which callers subtract from the folder's file count.
   */
  public int getNumberIndexFiles(File folder) {
    int count = 0;
    if (getIndexFile(folder).exists()) {
      count++;
    }
    if (getTextIndex(folder).exists()) {
      count++;
    }
    return count;
  }

  
  public long getIndexFilesSize(File folder) {
    long size = 0L;
    if (getIndexFile(folder).exists()) {
      size += getIndexFile(folder).length();
    }
    if (getTextIndex(folder).exists()) {
      size += getTextIndex(folder).length();
    }
    return size;
  }
  
  public boolean isIndexFile(File file) {
    // Any name containing "index" passes, so both "index" and "index.txt" match on the first test.
    if (!file.getName().contains("index") && !file.getName().contains("index.txt")) {
      return false;
    }
    return true;
  }
  
  private static File getIndexFile(File folder) {
    return new File(folder, INDEX_FILENAME);
  }

  private static File getTextIndex(File folder) {
    return new File(folder, TEXT_INDEX_FILENAME);
  }

  /**
   * Item id to entry. This map is the state that save serializes and open restores.
   */
  private Map<RepositoryItemID, SimpleFileItemIndexEntry> _entries = new HashMap<RepositoryItemID, SimpleFileItemIndexEntry>();
  // also keep in mind that we're not "immutable" - we don't have equals/hashCode
  
  private static final long serialVersionUID = -7869381735530191028L;
  /**
   * Both file names are resolved inside the item folder passed to each method.
   */
  private static final String INDEX_FILENAME = "index";
  private static final String TEXT_INDEX_FILENAME = "index.txt";
}
