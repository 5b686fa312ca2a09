package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.lang.ref.WeakReference;
import java.rmi.server.ObjID;
import java.util.WeakHashMap;

/**
 * Used to get a path to a temporary file. The prefix and suffix are the ONLY
 * parameters used throughout the life of an instance to create the name of
 * the temporary file that is used.
 */
public final class TempFilePath implements IFilePath
  {
    /**
     * Construct a temporary file path with the initial name-creation
     * parameters.
     * @param prefix The prefix of the file-name. Must be at least 3 chars; see
     * {@link File#createTempFile(String, String)}
     */
    public TempFilePath
      (
        String prefix
      )
      {this(prefix, null, true);}

    /**
     * Construct a temporary file path with the initial name-creation
     * parameters.
     * @param prefix The prefix of the file-name. Must be at least 3 chars; see
     * {@link File#createTempFile(String, String)}
     * @param suffix The suffix of the file-name, see
     * {@link File#createTempFile(String, String)}
     * @param delete_on_exit make this path file delete-on-exit
     */
    public TempFilePath
      (
        String prefix,
        String suffix,
        boolean delete_on_exit
      )
      {this(prefix, suffix, delete_on_exit, null);}

    /**
     * Construct a temporary file path with the initial name-creation
     * parameters.
     * @param prefix The prefix of the file-name. Must be at least 3 chars; see
     * {@link File#createTempFile(String, String)}
     * @param suffix The suffix of the file-name, see
     * {@link File#createTempFile(String, String)}
     * @param delete_on_exit make this path file delete-on-exit
     * @param folder_path the path to create the file within, see
     * {@link File#createTempFile(String, String, File)}
     */
    public TempFilePath
      (
        String prefix,
        String suffix,
        boolean delete_on_exit,
        IFilePath folder_path
      )
      {
        // Minimum length must be 3
        if (prefix.length() < 3)
          {throw new IllegalArgumentException("Prefix length must be > 3 chars");}
        _prefix = prefix;
        _suffix = suffix;
        _delete_on_exit = delete_on_exit;
        _folder_path = folder_path;
        synchronized (PATHS)
          {PATHS.put(_id, new WeakReference<TempFilePath>(this));}
      }

    @Override
    public synchronized File getFile() throws IOException
      {
        if (_file == null)
          {
            File folder = null;
            if (_folder_path != null)
              {folder = _folder_path.getFile();}
            _file = File.createTempFile(_prefix, _suffix, folder);
            if (_delete_on_exit)
              {_file.deleteOnExit();}
          }
        return _file;
      }

    /**
     * Change this object at deserialization time so that multiple readers of
     * the same temporary-file path will wind up reading from the same file!
     * @return A shared copy of this object
     */
    private Object readResolve() throws ObjectStreamException
      {
        Object resolved;
        synchronized (PATHS)
          {
            WeakReference<TempFilePath> ref = PATHS.get(_id);
            resolved = ref == null ? null : ref.get();
            if (resolved == null)
              {
                resolved = this;
                PATHS.put(_id, new WeakReference<TempFilePath>(this));
              }
          }
        return resolved;
      }

    /**
     * Remove any file listed in this path file. The next time getFile is
     * called, a new file will be created.
     * @return <code>true</code> if a file was previously created and can
     * safely be removed, <code>false</code> if there was no file created
     * or an error occured deleting the file
     */
    public synchronized boolean removeFile()
      {
        boolean result = _file != null;
        if (result)
          {
            result = _file.delete();
            if (result)
              {_file = null;}
          }
        return result;
      }

    private transient File _file = null;
    /** Object unique id used for preserving reads to the same object */
    private final ObjID _id = new ObjID();
    /** Prefix string for File.createTempFile() */
    private final String _prefix;
    /** Suffix string for File.createTempFile() */
    private final String _suffix;
    private final boolean _delete_on_exit;
    private final IFilePath _folder_path;
    private static final WeakHashMap<ObjID, WeakReference<TempFilePath>>
      PATHS = new WeakHashMap<ObjID, WeakReference<TempFilePath>>();
    private static final long serialVersionUID = -7598871757579783500L;
  }
