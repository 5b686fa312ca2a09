/*
 * Records a file's path, directory flag, length and modification time so later code can tell
 * whether the file on disk has changed. hasMatch re-reads the file through the path and compares,
 * allowing a configured time tolerance, while equals and hashCode compare only the recorded
 * values. getInfoWithChildren walks a folder tree and records each accepted entry.
 */
package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class FileMetaInfo implements Serializable {

	/**
	 * Directories record length 0; a missing file reads lastModified 0, which fromExistantFile
	 * relies on.
	 */
	private FileMetaInfo(IFilePath path, File file) {
		_path = path;
		_is_directory = file.isDirectory();
		if (_is_directory)
			_length = 0;
		else
			_length = file.length();
		_last_modified = file.lastModified();
	}


	public FileMetaInfo(IFilePath path) throws IOException {
		this(path, path.getFile());
	}


	public FileMetaInfo(SimpleFilePath path) {
		this(path, path.getFile());
	}


	public boolean hasMatch() {
		try {
			File actual = getFile();
			// Existence and kind must match first; a record of a missing file still matches while
			// the file stays missing, as lengths and times are then 0.
			if (fromExistantFile() != actual.exists())
				return false;
			if (_is_directory != actual.isDirectory())
				return false;
			// Times may differ by less than the configured granularity: with 2000 ms, recorded
			// 10000 and on-disk 11500 differ by 1500 and match.
			return _length == actual.length()
					&& Math.abs(_last_modified - actual.lastModified()) < MODIFICATION_GRANULARITY;
		} catch (IOException ioe) {
			Debug.log.out("FileMetaInfo.hasMatch() - ", ioe);
		}
		return false;
	}


	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof FileMetaInfo))
			return false;
		FileMetaInfo other = (FileMetaInfo) obj;
		boolean match = _path.equals(other._path);
		match &= _is_directory == other._is_directory;
		// Length and time count only for files, matching hashCode, which also leaves them out for
		// directories.
		if (match && !_is_directory) {
			match &= _length == other._length;
			match &= _last_modified == other._last_modified;
		}
		return match;
	}

	@Override
	public int hashCode() {
		int hash = FileMetaInfo.class.hashCode();
		hash ^= Boolean.valueOf(_is_directory).hashCode();
		hash ^= _path.hashCode();
		if (!_is_directory) {
			hash ^= FileMetaInfo.hashForm(_length);
			hash ^= FileMetaInfo.hashForm(_last_modified);
		}
		return hash;
	}


	public boolean fromExistantFile() {
		// A non-directory counts as existing only when its time is nonzero, since a missing file
		// reports time 0.
		return _is_directory || _last_modified != 0;
	}


	private static int hashForm(long value) {
		// Folds the high and low 32 bits together with XOR; 0x0000000300000005 gives 3 ^ 5 = 6.
		return (int) ((value & 0xFFFFFFFF00000000L) >>> 32 ^ value & ~0xFFFFFFFF00000000L);
	}


	public File getFile() throws IOException {
		return _path.getFile();
	}


	/**
	 * Collects the meta info of the root and, recursively, of its children accepted by the filter.
	 */
	public static Collection<FileMetaInfo> getInfoWithChildren(SimpleFilePath sharedRoot, FilenameFilter filter) {
		Collection<FileMetaInfo> retval = new ArrayList<FileMetaInfo>(50);
		getInfoWithChildren(sharedRoot, filter, retval);
		return retval;
	}


	/**
	 * Adds the meta info of the root and, recursively, of its children accepted by the filter to the target.
	 */
	public static void getInfoWithChildren(SimpleFilePath sharedRoot, FilenameFilter filter,
			Collection<FileMetaInfo> target) {
		// If the target rejects the entry as a duplicate, its subtree is not walked again.
		if (!target.add(new FileMetaInfo(sharedRoot)))
			return;
		// list returns null for a non-directory or an I/O error, which ends the recursion.
		String[] children = sharedRoot.getFile().list(filter);
		if (children != null) {
			for (String child : children)
				getInfoWithChildren(new FilePath(sharedRoot, child), filter, target);
		}
	}

	private static final long MODIFICATION_GRANULARITY = SystemProperties.getInstance()
			.getAllowedFileModificationGranularity().toMilliSeconds();

	public final IFilePath _path;
	public final long _length;
	public final long _last_modified;
	public final boolean _is_directory;

	private static final long serialVersionUID = 6744369095194005873L;

}
