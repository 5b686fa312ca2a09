package com.dalvinia.filing;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Collection;

/**
 * A file section.
 */
public class FilePath
        implements SimpleFilePath, Serializable
{
    /**
     * Create a file section as a child of the a file base.
     */
    public FilePath(SimpleFilePath fb, String path) {
        // The non-short-circuit | checks both arguments, and either one being null throws.
        if (fb == null | path == null) {
            throw new NullPointerException();
        }
        _base = fb;
        _path = path;
    }

    /**
     * Create a file section as a child of the USER.working.dir file base.
     */
    public FilePath(String path) {
        this(SystemFileBase.USER_WORKING_DIRECTORY, path);
    }

    @Override
    public File getFile() {
        // Resolved anew on each call against the base's current file.
        return new File(_base.getFile(), _path);
    }

    /**
     * Return this section's name relative to a parent file base.
     */
    public CharSequence getNameRelativeTo(IFilePath parent) {
        StringBuilder builder = new StringBuilder(100);
        IFilePath path = this;
        // Walks up the chain of bases, prepending names with the platform separator. For parent P
        // and FilePath(FilePath(P,"a"),"b") the result is "a" + separator + "b". Reaching a base
        // that is not a FilePath gives the absolute path. If parent equals this, the result is
        // empty.
        while (!parent.equals(path)) {
            if (!(path instanceof FilePath)) {
                return getFile().getAbsolutePath();
            }
            if (path != this) {
                builder.insert(0, File.separatorChar);
            }

            FilePath cfp = (FilePath)path;
            builder.insert(0, cfp._path);
            path = cfp._base;
        }

        return builder;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FilePath)) {
            return false;
        }
        FilePath that = (FilePath)o;
        if (!_base.equals(that._base) || !_path.equals(that._path)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Rotating the base hash makes base and path contribute differently; it uses the same
        // fields as equals().
        return Integer.rotateLeft(_base.hashCode(), 1) ^ _path.hashCode();
    }

    @Override
    public String toString() {
        // Always joined with '/', unlike getNameRelativeTo(), which uses the platform separator.
        return _base.toString() + '/' + _path;
    }

    /**
     * Fill up a collection with all the children of a file. This is only available
     * for file systems.
     */
    public static void addChildren(SimpleFilePath fb, FilenameFilter filter, Collection<SimpleFilePath> files) {
        String[] children = fb.getFile().list(filter);
        if (children != null) {
            for (String child: children) {
                FilePath childpath = new FilePath(fb, child);
                // A child's subtree is only walked when add() reports it new, so a Set prevents
                // repeat walks.
                if (files.add(childpath)) {
                    addChildren(childpath, filter, files);
                }
            }
        }
    }

    /* members */

    /** The base that the section's path is relative to. */
    public final SimpleFilePath _base;
    /** The section's path from the parent base's actual root. */
    public final String _path;

    private static final long serialVersionUID = -6312073851315464556L;
}
