/*
 * Manages the upload folder under the preferences base and works out which of its files a load
 * profile needs. Static helpers copy files in, delete them, list them recursively and filter
 * metadata. findFileUsages walks every transaction of a profile and records the dataset parameters
 * and fixed names used as upload file names. When a name comes from any other kind of source, it
 * falls back to all files. getFileUsage then resolves those references to existing files once and
 * caches the map, and loadContentProvider reads each file into memory.
 */
package com.dalvinia.filing;

import com.aldelix.io.FileUtilities;
import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.FileUploadDataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadFileManager implements Serializable {

  private UploadFileManager(final Repository repo) {
    _repo = repo;
    // All-files mode: the sets stay empty and files are assumed reusable.
    _all_in_use = true;
    _param_ids = new HashSet<ParamID>();
    _filenames = new HashSet<String>();
    _reusable_files = true; // assume reusable
  }

  private UploadFileManager(final Repository repo, final Set<ParamID> param_ids,
      final Set<String> filenames) {
    _repo = repo;
    _all_in_use = false;
    _param_ids = param_ids;
    _filenames = filenames;

    // The files count as reusable as soon as one referenced, existing dataset is reusable; with
    // only fixed file names the result is false.
    boolean reusable = false;

    for (final ParamID id : _param_ids) {
      final DataSet dataset = repo.getDataset(id.getDataset());
      if (dataset != null && dataset.isReusable()) {
        reusable = true;
        break;
      }
    }

    _reusable_files = reusable;
  }

  /**
   * Only the file name is compared, matching where addFile would place the copy.
   */
  public static boolean willOverwriteOnImport(final File file) {
    return new File(UPLOAD_BASE.getFile(), file.getName()).exists();
  }

  public static FilePath addFile(final File file) throws IOException {
    // Only the base name is kept, so files from different folders with the same name land at the
    // same location.
    final File install_location = new File(UPLOAD_BASE.getFile(), file.getName());
    final File parent = install_location.getParentFile();

    if (!parent.exists()) {
      parent.mkdirs();
    }
    try {
      FileUtilities.copyFile(file, install_location);
    }
    catch(final IOException e) {
      install_location.delete(); // cleanup unfinished copy
      throw e;
    }

    install_location.setLastModified(file.lastModified()); // keep the source file's timestamp

    return new FilePath(UploadFileManager.UPLOAD_BASE, install_location.getName());
  }

  public static void removeFile(final FilePath fp) throws IOException {
    final File file = fp.getFile();
    // A missing file also counts as a failure, since File.delete returns false for it.
    final boolean deleted = file.delete();
    if (!deleted) {
      throw new IOException("Failed to delete file " + file);
    }
  }

  public static List<FilePath> getAvailableFiles() {
    final ArrayList<FilePath> paths = new ArrayList<FilePath>();

    addFiles(UPLOAD_BASE, paths);

    return paths;
  }

  private static void addFiles(final SimpleFilePath base, final ArrayList<FilePath> fl) {
    final File dir = base.getFile();

    final File[] files = dir.listFiles();

    // listFiles returns null when the path is not a readable directory, so a missing upload folder
    // yields an empty list.
    if(files == null) {
      return;
    }

    // Grows the list ahead of each directory's entries to limit reallocations during recursion.
    fl.ensureCapacity(files.length);

    for(final File file : files) {
      // Each child path is built on its parent's path, so nested files keep their relative
      // location under the base.
      final FilePath sfp = new FilePath(base, file.getName());

      if(file.isDirectory()) {
        addFiles(sfp, fl);
      }
      else {
        fl.add(sfp);
      }
    }
  }

  public static Collection<FileMetaInfo> removeAvailableFilesFrom(
      final Collection<FileMetaInfo> cm) {
    final Iterator<FileMetaInfo> it = cm.iterator();

    while(it.hasNext()) {
      final FileMetaInfo fmi = it.next();

      // Entries whose hasMatch is true are dropped.
      if(fmi.hasMatch()) {
        try {
          it.remove();
        }
        catch(final UnsupportedOperationException ume) {
          Debug.log.out("UploadFileManager.removeAvailableFilesFrom - recieved unmodifiable collection", ume);
          // An unmodifiable collection throws on the first remove, so the pass restarts on a
          // mutable copy and returns that copy; callers must use the return value rather than
          // assume cm changed.
          return removeAvailableFilesFrom(new ArrayList<FileMetaInfo>(cm));
        }
      }
    }

    return cm;
  }

  public static UploadFileManager findFileUsages(final LoadProfile lp, final Repository repo) {
    final HashSet<ParamID> param_ids = new HashSet<ParamID>();
    final HashSet<String> filenames = new HashSet<String>();

    // A mutable holder is needed because the anonymous enumeration adapter can only capture
    // effectively final locals.
    final AtomicBoolean all_files_in_use = new AtomicBoolean(false);

    new LoadProfileEnumerator(lp, new LoadProfileEnumerationAdapter() {
      @Override
      public void transaction(final HttpTransaction ht, final int iteration) {
        final List<FileUploadDataSource> uploads_sources =
          DataSourceAnalyzer.findReferencedDataSourcesOfType(ht.getRequestDataSource(),
              FileUploadDataSource.class);

        for(final FileUploadDataSource fuds : uploads_sources) {
          final DataSource name_ds = fuds.getNameSource();

          // Names taken from a dataset column are resolved later, row by row; fixed names are kept
          // as literal file names.
          if (name_ds instanceof DatasetParameterSource) {
            param_ids.add(((DatasetParameterSource)name_ds).getParamID());
          }
          else if (name_ds instanceof FixedValueSource) {
            filenames.add(((FixedValueSource)name_ds).getContent());
          }
          else {
            all_files_in_use.set(true);
            // Any other name source means any file may be needed, so all files are used. The break
            // only leaves this transaction's loop, and the choice below discards the sets gathered
            // so far.
            break;
          }
        }
      }
    }).enumerate();

    UploadFileManager ufm = null;

    if (all_files_in_use.get()) {
      ufm = new UploadFileManager(repo);
    }
    else {
      ufm = new UploadFileManager(repo, param_ids, filenames);
    }

    return ufm;
  }


  /**
   * Returns a FileContentProvider with the used upload files loaded into memory.
   */
  public FileContentProvider loadContentProvider() throws IOException {
    try {
      final Map<String, FileMetaInfo> files = getFileUsage();

      // Skips reading and the reusable test when no files are needed.
      if(files.isEmpty()) {
        return new FileContentProvider(Collections.<String, byte[]>emptyMap()); // special case
      }

      // Presized to the file count, with a load factor below HashMap's default of 0.75.
      final Map<String, byte[]> map = new HashMap<String, byte[]>(files.size(), FILE_CONTENT_MAP_LOAD_FACTOR);


      for(final Map.Entry<String, FileMetaInfo> entry : files.entrySet()) {
        final File file = entry.getValue().getFile();
        // Each file is read whole into memory; running out of memory is reported below as an
        // IOException.
        map.put(entry.getKey(), FileUtilities.loadFile(file));
      }

      FileContentProvider fcp = null;

      // Reusable files share one read-only map across uses; otherwise SingleUseFileContentProvider
      // removes each entry as it is handed out, so the bytes can be released.
      if (hasReusableFiles()) {
        fcp = new FileContentProvider(Collections.unmodifiableMap(map));
      }
      else {
        fcp = new SingleUseFileContentProvider(map);
      }

      return fcp;
    }
    catch (final OutOfMemoryError error) {
      throw new IOException(TextFactory.getText("UploadFileManager.insufficent_memory"));
    }
  }

  /**
   * Built once and cached; later calls return the same map without checking the disk again.
   */
  public synchronized Map<String, FileMetaInfo> getFileUsage() throws FileNotFoundException {
    if (_files != null) {
      return _files;
    }

    _files = new HashMap<String, FileMetaInfo>();

    String filename = null;

    if(_all_in_use && _files.isEmpty()) {
      // All-files mode takes only the top-level regular files, unlike getAvailableFiles, which
      // descends into folders.
      final File[] upload_files = UPLOAD_BASE.getFile().listFiles();

      if (upload_files != null) {
        for (final File file : upload_files) {
          if (file.isDirectory()) {
            continue;
          }
          filename = file.getName();
          _files.put(filename, new FileMetaInfo(new FilePath(UPLOAD_BASE, filename)));
        }
      }
    }
    else {
      for (final ParamID pi : _param_ids) {
        final DataSet dataset = _repo.getDataset(pi.getDataset());
        if (dataset == null) {
          continue;
        }

        final int rows = dataset.getNumberRows();

        // Rows are walked from last to first; each distinct value is checked once and must name an
        // existing file in the upload folder.
        for (int i = rows - 1; i >= 0; i--) {
          filename = null;

          try {
            filename = dataset.getValue(pi.getField(), i);
          }
          catch (final IllegalArgumentException e) {
            // An unknown field surfaces from the dataset as IllegalArgumentException and is
            // reported as a missing file, naming the field and the dataset.
            throw new FileNotFoundException(TextFactory.getText(
                "UploadFileManager.unknown_field", pi.getField(), pi.getDataset()));
          }
          if (!_files.containsKey(filename)) {
            final FilePath fp = new FilePath(UPLOAD_BASE, filename);

            if (fp.getFile().exists()) {
              _files.put(filename, new FileMetaInfo(fp));
            }
            else {
              // The message carries the file name, dataset, field and row index.
              throw new FileNotFoundException(TextFactory.getText(
                  "UploadFileManager.not_configured_ds", filename, pi.getDataset(), pi.getField(), i));
            }
          }
        }
      }

      // Fixed names must also exist; the first missing one aborts with an exception.
      for (final String spec_filename : _filenames) {
        final FilePath fp = new FilePath(UPLOAD_BASE, spec_filename);

        if (fp.getFile().exists()) {
          _files.put(spec_filename, new FileMetaInfo(fp));
        }
        else {
          throw new FileNotFoundException(TextFactory.getText("UploadFileManager.not_configured", spec_filename));
        }
      }
    }

    return _files;
  }

  public boolean hasReusableFiles() {
    return _reusable_files;
  }

  private final boolean _reusable_files;
  private final boolean _all_in_use;
  private Map<String, FileMetaInfo> _files = null;
  private final Set<ParamID> _param_ids;
  private final Set<String> _filenames;
  /**
   * Not serialized, so it is only available on the instance that findFileUsages built.
   */
  private final transient Repository _repo;

  /**
   * Resolves to an "upload" folder under the preferences base.
   */
  public static final SimpleFilePath UPLOAD_BASE = new FilePath(SystemFileBase.PREFERENCES
      ,"upload");

  private static final float FILE_CONTENT_MAP_LOAD_FACTOR = 0.6F;

  private static final long serialVersionUID = 5833490238914666822L;
}
