/*
 * Works out which files in the upload directory a load profile needs, and loads their bytes for
 * playback. findFileUsages walks the profile's data sources and collects dataset parameter IDs and
 * fixed file names, or marks every file as used when a name source can't be resolved; the matching
 * constructor records the result. getFileUsage then resolves those names to FileMetaInfo and
 * caches the map, and loadContentProvider reads each file into a reusable or single-use provider.
 * Static helpers copy, delete and list files under UPLOAD_BASE.
 */
package com.dalvinia.filing;

import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceEnumerationListener;
import com.dalvinia.trainer.playback.datasource2.DataSourceEnumerator;
import com.dalvinia.trainer.playback.datasource2.FilePathDataSource;
import com.dalvinia.trainer.playback.datasource2.FileUploadDataSource;
import com.dalvinia.util.FileUtilities;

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

/**
 * This is a container object which describes references to files in the file
 * uploads directory.  In addition, they provide static utility methods to manage
 * the files in the file uploads directory.
 */
public class UploadFileManager implements Serializable {

  /**
   * Used when the needed files can't be determined: every top-level upload file counts, and
   * content is treated as reusable.
   */
  private UploadFileManager(Repository repo) {
    _repo = repo;
    _all_in_use = true;
    _param_ids = new HashSet<ParamID>();
    _filenames = new HashSet<String>();
    _reusable_files = true;
  }

  /**
   * Files count as reusable when at least one referenced dataset exists in the repository and is
   * reusable; with no param IDs (only fixed names) the flag stays false and the provider is
   * single-use.
   */
  private UploadFileManager(Repository repo, Set<ParamID> param_ids, Set<String> filenames) {
    _repo = repo;
    _all_in_use = false;
    _param_ids = param_ids;
    _filenames = filenames;
    boolean reuse = false;
    for (ParamID p : _param_ids) {
      DataSet dataset = repo.getDataset(p.getDataset());
      if (dataset != null && dataset.isReusable()) {
        reuse = true; // at least one referenced dataset is reusable
        break;
      }
    }
    _reusable_files = reuse;
  }


  /**
   * Only the name of f is used, so this reports whether addFile would replace a same-named file
   * already uploaded.
   */
  static public boolean willOverwriteOnImport(File f) {
    File fix_fip = new File(UploadFileManager.UPLOAD_BASE.getFile(), f.getName());
    return fix_fip.exists();
  }

  /**
   * Copies the file into the upload directory, keeping its modification time.
   */
  static public FilePath addFile(File f) throws IOException {
    // The source's folders are dropped: the copy always lands directly under UPLOAD_BASE with f's
    // own name.
    File des_file = new File(UPLOAD_BASE.getFile(), f.getName());
    File f_parent = des_file.getParentFile();
    if (!f_parent.exists()) {
      f_parent.mkdirs();
    }
    try {
      FileUtilities.copyFile(f, des_file);
    } catch (IOException io_e) {
      // A partly written copy is removed so the directory keeps no truncated file, then the
      // original exception is rethrown.
      des_file.delete();
      throw io_e;
    }
    des_file.setLastModified(f.lastModified());
    return new FilePath(UPLOAD_BASE, des_file.getName());
  }

  static public void removeFile(FilePath f) throws IOException {
    File fyl = f.getFile();
    // File.delete signals failure by returning false, so it is turned into an IOException here.
    if (!fyl.delete()) {
      throw new IOException("Failed to delete file " + fyl);
    }
  }

  static public List<FilePath> getAvailableFiles() {
    ArrayList<FilePath> files = new ArrayList<FilePath>();
    addFiles(UPLOAD_BASE, files);
    return files;
  }

  /**
   * This is recursive
   */
  static private void addFiles(SimpleFilePath sfp, ArrayList<FilePath> files) {
    // listFiles returns null when the path is not a readable directory, which ends that branch of
    // the recursion.
    File[] sub_files = sfp.getFile().listFiles();

    if (sub_files == null) {
      return;
    }

    files.ensureCapacity(sub_files.length);
    for (File f : sub_files) {
      // Each child is built on its parent path, so nested files keep their subfolder, e.g.
      // upload/a/b.txt.
      FilePath child = new FilePath(sfp, f.getName());

      if (f.isDirectory()) {
        addFiles(child, files);
      } else {
        files.add(child);
      }
    }
  }

  /**
   * Cache from file name to metadata; null means not yet computed, or that the last computation
   * threw.
   */
  private Map<String, FileMetaInfo> _files = null;
  private final Set<ParamID> _param_ids;
  private final Set<String> _filenames;
  private final boolean _all_in_use;
  private final boolean _reusable_files;
  private final transient Repository _repo;

  /**
   * Drops entries with a match. If the collection refuses removal, the work restarts on a
   * modifiable ArrayList copy, so callers must use the returned collection.
   */
  static public Collection<FileMetaInfo> removeAvailableFilesFrom(Collection<FileMetaInfo> files) {
    Iterator<FileMetaInfo> it = files.iterator();
    while (it.hasNext()) {
      FileMetaInfo sfp = it.next();
      if (sfp.hasMatch()) {
        try {
          it.remove();
        } catch (UnsupportedOperationException uoe) {
          Debug.log.out("UploadFileManager.removeAvailableFilesFrom - recieved unmodifiable collection", uoe);
          return removeAvailableFilesFrom(new ArrayList<FileMetaInfo>(files));
        }
      }
    }
    return files;
  }


  // find dataset parameter references and fixed file names used for file uploads
  static public UploadFileManager findFileUsages(LoadProfile lp, Repository repo) {
    final Set<ParamID> param_ids = new HashSet<ParamID>();
    final Set<String> filenames = new HashSet<String>();
    // A mutable holder lets the anonymous listener set the flag, since captured locals must be
    // effectively final.
    final AtomicBoolean all_files_in_use = new AtomicBoolean(false);

    new LoadProfileEnumerator(lp, new DataSourceEnumerator(new DataSourceEnumerationListener() {
      @Override
      public void dataSourceRoot(DataSource root) {
        // anything, anywhere that uses FilePathDataSource means all files are in use

        if (DataSourceAnalyzer.findReferencedDataSourcesOfType(root, FilePathDataSource.class).size() > 0) {
          all_files_in_use.set(true);
        }

        // Each upload's name source decides how its file is tracked: a dataset column adds its
        // ParamID, a fixed value adds that name, anything else makes the set unknowable.
        HashSet<FileUploadDataSource> sources = DataSourceAnalyzer.findReferencedDataSourcesOfType(root, FileUploadDataSource.class);
        for (FileUploadDataSource upload : sources) {
          DataSource filename_source = upload.getNameSource();
          if (filename_source instanceof DatasetParameterSource) {
            param_ids.add(((DatasetParameterSource) filename_source).getParamID());
          } else if (filename_source instanceof FixedValueSource) {
            filenames.add(((FixedValueSource) filename_source).getContent());
          } else {
            all_files_in_use.set(true);
            // Once every file counts as used, the rest of this root's uploads need no checking;
            // other roots are still enumerated.
            break;
          }
        }
      }
    })
    ).enumerate();

    // the used files cannot be determined, so every uploaded file counts as used
    if (all_files_in_use.get()) {
      return new UploadFileManager(repo);
    } else {
      return new UploadFileManager(repo, param_ids, filenames); // new instance every time
    }
  }

  public FileContentProvider loadContentProvider() throws IOException {
    try {
      Map<String, FileMetaInfo> files = getFileUsage();
      // No files gives an empty provider, skipping both the reusable choice and the empty-name
      // entry.
      if (files.isEmpty()) {
        return new FileContentProvider(Collections.emptyMap());
      }

      Map<String, byte[]> content_map = new HashMap<String, byte[]>(files.size(), FILE_CONTENT_MAP_LOAD_FACTOR);
      for (Map.Entry<String, FileMetaInfo> entry : files.entrySet()) {
        content_map.put(entry.getKey(), FileUtilities.loadFile(entry.getValue().getFile()));
      }

      final FileContentProvider provider;
      if (hasReusableFiles()) {
        // Lets dataset rows with a blank file name resolve to empty content; only the reusable
        // provider gets this entry.
        content_map.put(EMPTY_FILE_UPLOAD, ByteArrayUtils.EMPTY_DATA);
        provider = new FileContentProvider(Collections.unmodifiableMap(content_map));
      } else {
        provider = new SingleUseFileContentProvider(content_map);
      }
      return provider;
    } catch (OutOfMemoryError oome) {
      // Running out of memory while reading file contents is reported as an IOException, so
      // callers treat it as a load failure.
      throw new IOException(TextFactory.getText("UploadFileManager.insufficent_memory"));
    }
  }

  /*
   * Get the used upload files by name, calculating them on first call.
   */
  public synchronized Map<String, FileMetaInfo> getFileUsage() throws FileNotFoundException {

    if (_files != null) {
      return _files;
    }

    _files = new HashMap<String, FileMetaInfo>();

    // every file in the upload directory is in use
    if (_all_in_use && _files.isEmpty()) {
      File[] all_files = UPLOAD_BASE.getFile().listFiles();
      if (all_files != null) {
        for (File f : all_files) {
          // Only top-level regular files count here, unlike getAvailableFiles, which recurses into
          // subfolders.
          if (f.isDirectory()) continue;
          _files.put(f.getName(), FileMetaInfo.createWithoutChecksums(new FilePath(UPLOAD_BASE, f.getName())));
        }
      }
      return _files; // done
    }

    for (ParamID p : _param_ids) {
      DataSet d = _repo.getDataset(p.getDataset());

      if (d == null) { // this dataset is not in the repository
        continue;
      }

      // Rows are read from last to first; duplicates are skipped, so the order only decides which
      // row an error names.
      for (int r = d.getNumberRows() - 1; r >= 0; r--) {
        String name = null;
        try {
          name = d.getValue(p.getField(), r);
        } catch (IllegalArgumentException e) {
          // The cache is reset before throwing, so the next call recomputes instead of returning a
          // partial map.
          _files = null;
          throw new FileNotFoundException(TextFactory.getText("UploadFileManager.unknown_field", new Object[]{p.getField(), p.getDataset()}));
        }
        // A blank name means no file for that row, so it needs no existence check.
        if (!EMPTY_FILE_UPLOAD.equals(name)) {
          // in case the name would wind up being added multiple times
          if (!_files.containsKey(name)) {
            FilePath path = new FilePath(UPLOAD_BASE, name);
            if (!path.getFile().exists()) {
              _files = null;
              throw new FileNotFoundException(TextFactory.getText("UploadFileManager.not_configured_ds", new Object[]{name, p.getDataset(), p.getField(), r}));
            }
            _files.put(name, FileMetaInfo.createWithoutChecksums(path));
          }
        }
      }
    }

    for (String filename : _filenames) {
      FilePath path = new FilePath(UPLOAD_BASE, filename);
      if (!path.getFile().exists()) {
        _files = null;
        throw new FileNotFoundException(TextFactory.getText("UploadFileManager.not_configured", new Object[]{filename}));
      }
      // A fixed name already found through a dataset is simply replaced with an equal path.
      _files.put(filename, FileMetaInfo.createWithoutChecksums(path));
    }

    return _files;
  }


  public boolean hasReusableFiles() {
    return _reusable_files;
  }

  private static final float FILE_CONTENT_MAP_LOAD_FACTOR = 0.6f; // Expect a small number of files.
  /**
   * Doubles as the content-map key for rows that upload nothing.
   */
  public static final String EMPTY_FILE_UPLOAD = "";
  /**
   * Upload directory, placed beneath the preferences file base.
   */
  public static final SimpleFilePath UPLOAD_BASE =
      new FilePath(SystemFileBase.PREFERENCES, "upload");

  private static final long serialVersionUID = 5833490238914666822L;
}
