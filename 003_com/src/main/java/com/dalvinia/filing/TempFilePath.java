/*
 * Names a temporary file that is created lazily on the first getFile call, and keeps one instance
 * per identity within a JVM. Each instance registers its unique ObjID in a static weak map, and
 * readResolve swaps a deserialized copy for the live original with that id. A copy with no live
 * original registers itself and, since _file is transient, makes its own temp file.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.lang.ref.WeakReference;
import java.rmi.server.ObjID;
import java.util.WeakHashMap;

public final class TempFilePath implements IFilePath {

  public TempFilePath(final String prefix) {
    this(prefix, null, true);
  }

  public TempFilePath(final String prefix, final String suffix,
      final boolean delete_on_exit) {
    // File.createTempFile rejects prefixes shorter than three characters, so this fails earlier.
    if (prefix.length() < 3) {
      throw new IllegalArgumentException("Prefix length must be > 3 chars");
    }
    _prefix = prefix;
    _suffix = suffix;

    _delete_on_exit = delete_on_exit;

    synchronized (PATHS) {
      PATHS.put(_id, new WeakReference<TempFilePath>(this));
    }
  }

  @Override
  public synchronized File getFile() throws IOException {
    if (_file == null) {
      _file = File.createTempFile(_prefix, _suffix);

      if (_delete_on_exit) {
        _file.deleteOnExit();
      }
    }
    return _file;
  }

  private Object readResolve() throws ObjectStreamException {
    Object obj;

    synchronized (PATHS) {
      final WeakReference<TempFilePath> ref = PATHS.get(_id);
      obj = ref == null ? null : ref.get();

      // Covers an id that was never registered here or whose instance has been collected.
      if (obj == null) {
        obj = this;
        PATHS.put(_id, new WeakReference<TempFilePath>((TempFilePath)obj));
      }
    }
    return obj;
  }

  public synchronized boolean removeFile() {
    boolean remove = _file != null;
    if (remove) {
      remove = _file.delete();
      if (remove) {
        _file = null; // temp file is gone, do not hold reference
      }
    }
    return remove;
  }

  private final String _prefix;

  private final String _suffix;

  private transient File _file = null;

  private final boolean _delete_on_exit;

  private final ObjID _id = new ObjID();

  /**
   * Each key is held by its instance's own _id field and each value is weakly referenced, so an
   * entry lasts only while its TempFilePath is reachable.
   */
  private static final WeakHashMap<ObjID, WeakReference<TempFilePath>> PATHS = new WeakHashMap<ObjID, WeakReference<TempFilePath>>();

  private static final long serialVersionUID = -7598871757579783500L;
}
