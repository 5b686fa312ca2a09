/*
 * Path node made of a name resolved against a base path, so chained FilePaths form a path from
 * some root. Equality, hashing and relative naming compare or walk that base chain.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Collection;

public class FilePath implements SimpleFilePath, Serializable {

	public final SimpleFilePath _base;

	public final String _path;


	public FilePath(SimpleFilePath base, String path) {
		if (base == null | path == null)
			throw new NullPointerException();
		_base = base;
		_path = path;
	}

	public FilePath(String path) {
		this(SystemFileBase.USER_WORKING_DIRECTORY, path);
	}


	@Override
	public File getFile() {
		return new File(_base.getFile(), _path);
	}

	/**
	 * @return the path relative to the given root, or the absolute path when the root is not an ancestor
	 */
	public CharSequence getNameRelativeTo(IFilePath sharedRoot) {
		StringBuilder fuller = new StringBuilder(100);
		SimpleFilePath loop = this;
		// Walks up the base chain, prepending each name with a separator only between names: for
		// root R and R/a/b.txt the result is a, separator, b.txt; reaching a non-FilePath base
		// that is not the root gives the absolute path instead.
		while (!sharedRoot.equals(loop)) {
			if (!(loop instanceof FilePath))
				return getFile().getAbsolutePath();
			if (loop != this)
				fuller.insert(0, File.separatorChar);
			fuller.insert(0, ((FilePath) loop)._path);
			loop = ((FilePath) loop)._base;
		}
		return fuller;
	}


	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof FilePath))
			return false;
		FilePath other = (FilePath) obj;
		return _base.equals(other._base) && _path.equals(other._path);
	}

	@Override
	public int hashCode() {
		// Rotating the base hash keeps base and name hashes from cancelling when equal.
		return Integer.rotateLeft(_base.hashCode(), 1) ^ _path.hashCode();
	}

	@Override
	public String toString() {
		return _base.toString() + '/' + _path;
	}

	/**
	 * Adds the children of the base accepted by the filter to the target, recursing into newly added ones.
	 */
	public static void addChildren(SimpleFilePath base, FilenameFilter filter, Collection<SimpleFilePath> target) {
		String[] children = base.getFile().list(filter);
		if (children != null) {
			for (String child : children) {
				FilePath path = new FilePath(base, child);
				// Only newly added children are descended into, so a set-valued target skips
				// subtrees already present.
				if (target.add(path))
					FilePath.addChildren(path, filter, target);
			}
		}
	}


	private static final long serialVersionUID = -6312073851315464556L;

}
