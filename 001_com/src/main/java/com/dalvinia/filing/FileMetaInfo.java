package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Information about a local file.
 */
public class FileMetaInfo implements Serializable {
	/**
	 * Returns true if the cached meta-info matches the current state of the local file.
	 */
	public boolean hasMatch() {
		try {
			File f = getFile();
			if (fromExistantFile() != f.exists()) return false;
			if (_is_directory != f.isDirectory()) return false;
			if (_is_directory) return true;
			if (_length != f.length()) return false;
			Boolean checksum_comparison = compareChecksum(f);
			// When any checksum can be compared, its result decides the match and the timestamp is
			// ignored.
			if (checksum_comparison != null) return checksum_comparison;
			// Timestamps match if they differ by less than the granularity in milliseconds.
			return Math.abs(_last_modified-f.lastModified()) < MODIFICATION_GRANULARITY;
		} catch (IOException e) {
			Debug.log.out("FileMetaInfo.hasMatch() - ", e);
			return false;
		}		
	}

	/**
	 * Returns null when nothing was comparable: no stored checksums, or no regenerated algorithm
	 * has a stored value, e.g. an algorithm now unavailable. Otherwise every compared checksum
	 * must match.
	 */
	private Boolean compareChecksum(File file) throws IOException {
		if (_checksums == null || _checksums.isEmpty()) return null;
		
		FileChecksumGenerator checker = new FileChecksumGenerator(_checksums.keySet());
		Map<String,byte[]> checksums = checker.evaluate(file);
		boolean checked = false;
		for (Map.Entry<String,byte[]> me : checksums.entrySet()) {
			String alg = me.getKey();
			byte[] meta_checksum = _checksums.get(alg);
			if (meta_checksum == null) {
				Debug.log.out("FileMetaInfo.compareChecksum - generated "+alg+" - but no original record");
				continue;
			}
			if (!Arrays.equals(me.getValue(), meta_checksum)) return Boolean.FALSE;
			checked = true;
		}
		if (!checked) return null;
		return Boolean.TRUE;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof FileMetaInfo)) return false;
		FileMetaInfo that = (FileMetaInfo)o;
		// Checksums never take part. For directories, length and time are ignored too, matching
		// hashCode.
		boolean result = _path.equals(that._path) && _is_directory == that._is_directory;
		if (!_is_directory) result &= _last_modified == that._last_modified && _length == that._length;
		return result;
	}
	
	@Override
	public int hashCode() {
		// 64-bit fields - squish down into an int
		int hash = FileMetaInfo.class.hashCode() ^ Boolean.valueOf(_is_directory).hashCode() ^ _path.hashCode();
		// Length and time are mixed in only for files, so hashCode stays consistent with equals.
		if (!_is_directory) hash ^= (hashForm(_length) ^ hashForm(_last_modified));
		return hash;
	}	
	
	/**
	 * Returns true if the meta-info reflects the attributes of an existing local file, false otherwise.
	 */
	public boolean fromExistantFile() {
		// File reports 0 for the time of a missing path, so a recorded missing file gives false here.
		// Length is not consulted, since an existing empty file also has length 0.
		return _is_directory || _last_modified != 0;
	}


	private static int hashForm(long value) {
		// XORs the high and low 32 bits: 0x0000000100000002 gives 1 ^ 2 = 3.
		return (int) (value >>> 32) ^ (int) (value & ((1L << 32) - 1L));
	}

	/**
	 * Returns the file object which yielded this metainfo.
	 */
	public File getFile() throws IOException {
		return _path.getFile();
	}
	
	/**
	 * Gets all metainfo for the given file, and returns it in a Collection. If the file is a directory,
	 * recursively gets all metainfo for the children of this directory, excluding child file names that
	 * don't pass through the given filter.
	 * 
	 * The result includes the metainfo for the given path followed by its offspring.
	 */
	public static Collection<FileMetaInfo> getInfoWithChildren(SimpleFilePath path, FilenameFilter filter,
			FileChecksumGenerator checksums) throws IOException {
		Collection<FileMetaInfo> results = new ArrayList<FileMetaInfo>(50);
		getInfoWithChildren(path, filter, checksums, results);
		return results;
	}

	/**
	 * As above, but results are pushed into the provided Collection.
	 */
	public static void getInfoWithChildren(SimpleFilePath path, FilenameFilter filter, FileChecksumGenerator checksums,
			Collection<FileMetaInfo> files) throws IOException {
		// If the collection already holds an equal entry, its subtree is skipped. With a Set this
		// stops repeated visits. Parents are added before their children.
		if (!files.add(createWithChecksums(path, checksums))) return;
		String[] children = path.getFile().list(filter);
		// list returns null for a non-directory or when listing fails.
		if (children == null) return;
		for (String child : children) {
			getInfoWithChildren(new FilePath(path, child), filter, checksums, files);
		}
	}

	/**
	 * Creates a <code>FileMetaInfo</code> instance from a local file, including a collection of
	 * checksums, if any.
	 */
	public static FileMetaInfo createWithChecksums(IFilePath path, FileChecksumGenerator generator)
			throws IOException {
		File f = path.getFile();
		// Every file is read in full for checksums. Directories get an empty map.
		return new FileMetaInfo(path, f, generator.evaluate(f));
	}
			
	/**
	 * Creates an instance of <code>FileMetaInfo</code> in the absence of checksums.
	 */
	public static FileMetaInfo createWithoutChecksums(SimpleFilePath path) {
		File f = path.getFile();
		return new FileMetaInfo(path, f, Collections.<String,byte[]>emptyMap());
	}
	
	/**
	 * Creates an instance of <code>FileMetaInfo</code> in the absence of checksums.
	 */
	public static FileMetaInfo createWithoutChecksums(IFilePath path) throws IOException {
		File f = path.getFile();
		return new FileMetaInfo(path, f, Collections.<String,byte[]>emptyMap());
	}	

	private FileMetaInfo(IFilePath path, File f, Map<String,byte[]> checksums) {
		_path = path;
		_is_directory = f.isDirectory();
		// Directories record length 0, which equals and hasMatch never compare.
		_length = _is_directory ? 0 : f.length();
		_last_modified = f.lastModified();
		_checksums = checksums;
	}
	
	public final IFilePath _path;
	public final long _length;
	public final long _last_modified;
	public final boolean _is_directory;
	private final Map<String,byte[]> _checksums;
	private static final long serialVersionUID = 6744369095194005873L;
	private static final long MODIFICATION_GRANULARITY = 
			SystemProperties.getInstance().getAllowedFileModificationGranularity().toMilliSeconds();
}
