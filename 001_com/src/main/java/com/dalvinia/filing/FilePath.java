package com.dalvinia.filing;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Collection;

/**
 * Describes a local file, relative to some other path.
 */
public class FilePath implements SimpleFilePath, Serializable {
	public FilePath(SimpleFilePath fb, String path) {
		// A non-short-circuit |, so both operands are always evaluated before the null check
		// throws.
		if (fb == null | path == null) throw new NullPointerException();
		_base = fb;
		_path = path;
	}
	
	/**
	 * Creates a path relative to the user's working directory.
	 */
	public FilePath(String path) {
		this(SystemFileBase.USER_WORKING_DIRECTORY, path);
	}
	
	@Override
	public File getFile() {
		return new File(_base.getFile(), _path);
	}

	/**
	 * parent must be non-null. Walks up the bases, prepending segments: b under a under parent
	 * gives "a" + separator + "b". Returns the absolute path if the chain never reaches parent,
	 * and an empty result when this equals parent.
	 */
	public CharSequence getNameRelativeTo(IFilePath parent) {
		StringBuilder builder = new StringBuilder(100);
		IFilePath path = this;
		while (!parent.equals(path)) {
			if (!(path instanceof FilePath))	return getFile().getAbsolutePath();
			if (path != this) builder.insert(0, File.separatorChar);
			FilePath cfp = (FilePath)path;
			builder.insert(0, cfp._path);
			path = cfp._base;
		}
		return builder;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof FilePath)) return false;
		FilePath that = (FilePath)o;
		return _base.equals(that._base) && _path.equals(that._path);
	}
	
	@Override
	public int hashCode() {
		// The rotation keeps base and child from cancelling when their hashes are equal.
		return Integer.rotateLeft(_base.hashCode(), 1) ^ _path.hashCode();
	}
	
	@Override
	public String toString() {
		// Always uses '/' whatever the platform separator.
		return _base.toString() + '/' + _path;
	}
	
	/**
	 * For the given directory, this method adds any children (recursively)
	 * which pass the given filter (if any).
	 */
	public static void addChildren(SimpleFilePath path, FilenameFilter filter, Collection<SimpleFilePath> files) {
		String[] children = path.getFile().list(filter);
		if (children == null) return;
		for (String child: children) {
			FilePath childpath = new FilePath(path, child);
			// With a Set this also keeps a repeated path from being walked twice. A List accepts
			// every path.
			if (files.add(childpath)) addChildren(childpath, filter, files);	// only recurse into paths not already added
		} 
	}
	
	public final SimpleFilePath _base;
	public final String _path;
	private static final long serialVersionUID = -6312073851315464556L;
}
