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

@SuppressWarnings("serial")
public class UploadFileManager implements Serializable {
	private UploadFileManager(final Repository repo) {
		_repo = repo;
		_all_in_use = true;
		_param_ids = new HashSet<ParamID>();
		_filenames = new HashSet<String>();
		_reusable_files = true;
	}

	private UploadFileManager(final Repository repo, final Set<ParamID> param_ids, final Set<String> filenames) {
		_repo = repo;
		_all_in_use = false;
		_param_ids = param_ids;
		_filenames = filenames;

		//check for any reusable data sets
		boolean reuse = false;
		for (final ParamID p : _param_ids) {
			final DataSet dataset = repo.getDataset(p.getDataset());
			if (dataset != null && dataset.isReusable()) {
				reuse = true;
				break;
			}
		}
		_reusable_files = reuse;
	}

	public static boolean willOverwriteOnImport(final File f) {
		return (new File(UPLOAD_BASE.getFile(), f.getName())).exists();
	}

	public static FilePath addFile(final File source) throws IOException {
		final File target = new File(UPLOAD_BASE.getFile(), source.getName());
		final File target_parent = target.getParentFile();
		if (!target_parent.exists()) {
			target_parent.mkdirs();
		}
		try {
			FileUtilities.copyFile(source, target);
		} catch (final IOException e) {
			//delete the file - it is bad anyway
			target.delete();
			throw e;
		}
		//syncronize time stamps
		target.setLastModified(source.lastModified());
		return new FilePath(UPLOAD_BASE, target.getName());
	}

	public static void removeFile(final FilePath path) throws IOException {
		final File f = path.getFile();
		if (!f.delete()) {
			throw new IOException("Failed to delete file " + f);
		}
	}

	public static List<FilePath> getAvailableFiles() {
		final ArrayList<FilePath> files = new ArrayList<FilePath>();
		addFiles(UPLOAD_BASE, files);
		return files;
	}

	private static void addFiles(final SimpleFilePath parent, final ArrayList<FilePath> files) {
		final File[] children = parent.getFile().listFiles();
		if (children == null) {
			//file is not a directory or does not exist
			return;
		}
		files.ensureCapacity(children.length);
		for (final File f : children) {
			final FilePath child = new FilePath(parent, f.getName());
			if (f.isDirectory()) {
				addFiles(child, files);
			} else {
				files.add(child);
			}
		}
	}

	/**
	 * This method will remove from the supplied collection any file meta info that has a local match.
	 * Note that some collections, such as Arrays.asList - will throw UnsupportedOperation
	 * on removal - if this is the case then a temporary ArrayList will be created from the
	 * collection, the matching entries removed from it, and the list itself returned.
	 * 
	 * @param files
	 * @return the collection with the locally available files removed
	 */
	public static Collection<FileMetaInfo> removeAvailableFilesFrom(final Collection<FileMetaInfo> files) {
		for (final Iterator<FileMetaInfo> it = files.iterator(); it.hasNext();) {
			if (it.next().hasMatch()) {
				try {
					it.remove();
				} catch (final UnsupportedOperationException uoe) {
					Debug.log.out("UploadFileManager.removeAvailableFilesFrom - recieved unmodifiable collection", uoe);
					return removeAvailableFilesFrom(new ArrayList<FileMetaInfo>(files));
				}
			}
		}
		return files;
	}

	public static UploadFileManager findFileUsages(final LoadProfile lp, final Repository repo) {
		final Set<ParamID> param_ids = new HashSet<ParamID>();
		final Set<String> filenames = new HashSet<String>();
		final AtomicBoolean all_files_in_use = new AtomicBoolean(false);

		final LoadProfileEnumerator lpe = new LoadProfileEnumerator(lp,
				new DataSourceEnumerator(new DataSourceEnumerationListener() {
					@Override
					public void dataSourceRoot(final DataSource root) {
						//check for any references to the files local system that is *not* by user selection
						final HashSet<FilePathDataSource> filepath_refs = DataSourceAnalyzer
								.findReferencedDataSourcesOfType(root, FilePathDataSource.class);
						if (filepath_refs.size() > 0) {
							all_files_in_use.set(true);
						}
						//check for any references to user-selected local system file resources
						final HashSet<FileUploadDataSource> refs = DataSourceAnalyzer.findReferencedDataSourcesOfType(root,
								FileUploadDataSource.class);
						for (final FileUploadDataSource upload : refs) {
							final DataSource filename_source = upload.getNameSource();
							if (filename_source instanceof DatasetParameterSource) {
								//we only need worry about tracking the param
								param_ids.add(((DatasetParameterSource)filename_source).getParamID());
							} else if (filename_source instanceof FixedValueSource) {
								//only keep track of the filename
								filenames.add(((FixedValueSource)filename_source).getContent());
							} else {
								//Default to:  We cannot know what all the user uploaded files are,
								//therefore we need to load them all
								all_files_in_use.set(true);
								break;
							}
						}
					}
				}));
		lpe.enumerate();

		if (all_files_in_use.get()) {
			//all files in the upload directory will be downloaded
			return new UploadFileManager(repo);
		}

		//only download the uploaded users selected through the datasets
		return new UploadFileManager(repo, param_ids, filenames);
	}

	public FileContentProvider loadContentProvider() throws IOException {
		try {
			final Map<String, FileMetaInfo> files = getFileUsage();
			if (files.isEmpty()) {
				return new FileContentProvider(Collections.<String, byte[]> emptyMap());
			}
			final Map<String, byte[]> content_map = new HashMap<String, byte[]>(files.size(), FILE_CONTENT_MAP_LOAD_FACTOR);
			for (Map.Entry<String, FileMetaInfo> entry : files.entrySet()) {
				content_map.put(entry.getKey(), FileUtilities.loadFile(entry.getValue().getFile()));
			}
			if (hasReusableFiles()) {
				//map the empty file name to empty content
				content_map.put(EMPTY_FILE_UPLOAD, ByteArrayUtils.EMPTY_DATA);

				return new FileContentProvider(Collections.unmodifiableMap(content_map));
			} else {
				return new SingleUseFileContentProvider(content_map);
			}
		} catch (final OutOfMemoryError oome) {
			throw new IOException(TextFactory.getText("UploadFileManager.insufficent_memory"));
		}
	}

	public synchronized Map<String, FileMetaInfo> getFileUsage() throws FileNotFoundException {
		if (_files != null) {
			return _files;
		}

		_files = new HashMap<String, FileMetaInfo>();

		//if we are not explicitly using our files and our file usage is empty
		if (_all_in_use && _files.isEmpty()) {
			final File[] files = UPLOAD_BASE.getFile().listFiles();
			if (files != null) {
				for (final File file : files) {
					if (file.isDirectory()) continue;
					_files.put(file.getName(), FileMetaInfo.createWithoutChecksums(new FilePath(UPLOAD_BASE, file.getName())));
				}
			}
			return (_files);
		}

		for (final ParamID p : _param_ids) {
			final DataSet d = _repo.getDataset(p.getDataset());

			//skip unloaded/null data sets
			if (d == null) {
				continue;
			}

			for (int r = d.getNumberRows() - 1; r >= 0; r--) {
				String name = null;
				try {
					name = d.getValue(p.getField(), r);
				} catch (final IllegalArgumentException e) {
					throw new FileNotFoundException(TextFactory.getText("UploadFileManager.unknown_field", new Object[] {
							p.getField(), p.getDataset() }));
				}
				if ("".equals(name) == false) {
					if (_files.containsKey(name) == false) {
						//does the file exist?
						final FilePath path = new FilePath(UPLOAD_BASE, name);
						if (!path.getFile().exists()) {
							throw new FileNotFoundException(TextFactory.getText("UploadFileManager.not_configured_ds",
									new Object[] { name, p.getDataset(), p.getField(), Integer.valueOf(r) }));
						}
						_files.put(name, FileMetaInfo.createWithoutChecksums(path));
					}
				}
			}
		}
		for (final String filename : _filenames) {
			//does the file exist?
			final FilePath path = new FilePath(UPLOAD_BASE, filename);
			if (!path.getFile().exists()) {
				throw new FileNotFoundException(TextFactory.getText("UploadFileManager.not_configured", new Object[] { filename }));
			}
			_files.put(filename, FileMetaInfo.createWithoutChecksums(path));
		}
		return _files;
	}

	public boolean hasReusableFiles() {
		return _reusable_files;
	}

	private Map<String, FileMetaInfo> _files = null;

	private final Set<ParamID> _param_ids;
	private final Set<String> _filenames;
	private final boolean _all_in_use;
	private final boolean _reusable_files;
	private final transient Repository _repo;

	public static final String EMPTY_FILE_UPLOAD = "";

	public static final SimpleFilePath UPLOAD_BASE = new FilePath(SystemFileBase.PREFERENCES, "upload");

	private static final float FILE_CONTENT_MAP_LOAD_FACTOR = 0.6f;

	private static final long serialVersionUID = 5833490238914666822L;
}
