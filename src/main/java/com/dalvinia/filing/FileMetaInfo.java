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
import java.util.Iterator;
import java.util.Map;

/**
 * Cache meta information of files.
 * <br>
 * <br>This is used to efficiently way to compare the current state of the file system to
 * a stored state. Using stored state rather than using the information of the File object
 * directly is good because it allows us to store information on the disk, and to reconstruct
 * the state to compare against it later (e.g. a previous run of the program).
 */
public class FileMetaInfo
        implements Serializable
{
    /**
     * Create an info which has the checksums of the file.
     */
    public static FileMetaInfo createWithChecksums(IFilePath fb, FileChecksumGenerator evaluator)
            throws IOException
    {
        File f = fb.getFile();
        return new FileMetaInfo(fb, f, evaluator.evaluate(f));
    }

    /**
     * Create an info which does not have the checksums of the file.
     * This information is cheap to produce - except that there can be more than one file with the same what
     * will be considered the same state.
     * <br>
     * <br><b>warning:</b>
     * This will not interoperate well with that of files that have been created with checksums
     * (because it will not compare them).
     */
    public static FileMetaInfo createWithoutChecksums(SimpleFilePath fb) {
        File f = fb.getFile();
        return new FileMetaInfo(fb, f, Collections.<String,byte[]> emptyMap());
    }

    /**
     * Create an info which does not have the checksums of the file.
     * This information is cheap to produce - except that there can be more than one file with the same what
     * will be considered the same state.
     * <br>
     * <br><b>warning:</b>
     * This will not interoperate well with that of files that have been created with checksums
     * (because it will not compare them).
     */
    public static FileMetaInfo createWithoutChecksums(IFilePath fb)
            throws IOException
    {
        File f = fb.getFile();
        return new FileMetaInfo(fb, f, Collections.<String,byte[]> emptyMap());
    }

    /**
     * Return true if the meta info currently has a match.
     */
    public boolean hasMatch() {
        try {
            File f = getFile();
            // Existence is inferred from the recorded values (see fromExistantFile).
            if (fromExistantFile() != f.exists()) {
                return false;
            }
            if (_is_directory != f.isDirectory()) {
                return false;
            }
            // Directories match on existence and type alone; their length and time are not
            // compared.
            if (_is_directory) {
                return true;
            }
            if (_length != f.length()) {
                return false;
            }
            // When checksums can be compared they decide alone, and the modification time is
            // ignored even if it changed.
            Boolean checksum_comparison = compareChecksum(f);
            if (checksum_comparison != null) {
                return checksum_comparison;
            }
            // Times match if strictly closer than the granularity. With 2000 ms, recorded 10000
            // and current 11500 match; current 12000 does not.
            if (Math.abs(_last_modified - f.lastModified()) < MODIFICATION_GRANULARITY) {
                return true;
            }
            return false;
        } catch (IOException e) {
            Debug.log.out("FileMetaInfo.hasMatch() - ", e);
            return false;
        }
    }

    private Boolean compareChecksum(File f) throws IOException {
        // null means the checksums cannot decide and the caller falls back on the modification
        // time.
        if (_checksums == null || _checksums.isEmpty()) {
            return null;
        }

        // Calculate again..
        FileChecksumGenerator checker = new FileChecksumGenerator(_checksums.keySet());
        Map<String,byte[]> checksums = checker.evaluate(f);
        boolean checked = false;
        for (Map.Entry<String,byte[]> me: checksums.entrySet()) {
            String alg = me.getKey();
            byte[] meta_checksum = _checksums.get(alg);

            // A generated algorithm with no recorded checksum is skipped rather than failing the
            // match.
            if (meta_checksum == null) {
                Debug.log.out("FileMetaInfo.compareChecksum - generated " + alg
                        + " - but no original record");
                continue;
            }

            if (!Arrays.equals(me.getValue(), meta_checksum)) {
                return Boolean.FALSE;
            }

            checked = true;
        }

        // TRUE needs at least one real comparison. An empty result, for example when the file has
        // become a directory, returns null instead.
        if (checked) {
            return Boolean.TRUE;
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FileMetaInfo)) {
            return false;
        }

        FileMetaInfo that = (FileMetaInfo)o;
        // Checksums are not part of equality, and length and time count only for non-directories;
        // hashCode() must use the same fields.
        boolean result = _path.equals(that._path)
                && _is_directory == that._is_directory;
        if (!_is_directory) {
            result &= _last_modified == that._last_modified
                    && _length == that._length;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields equals() compares, so equal infos hash alike.
        int hash = FileMetaInfo.class.hashCode()
                ^ Boolean.valueOf(_is_directory).hashCode()
                ^ _path.hashCode();
        if (!_is_directory) {
            hash ^= hashForm(_length) ^ hashForm(_last_modified);
        }
        return hash;
    }

    /**
     * Return true if this meta info represents a file that actually exists.
     */
    public boolean fromExistantFile() {
        // File reports 0 for the time of a missing file, so a 0 time on a non-directory is read as
        // absent. Length is not consulted, since an existing empty file also has length 0.
        if (!_is_directory && _last_modified == 0) {
            return false; // file does not exist
        }
        return true;
    }

    /* internal */

    private static int hashForm(long value) {
        // value & ~0L is value itself, and the int cast keeps the low 32 bits, so this is the high
        // half XOR the low half. For 0x1_00000002 that is 1 ^ 2 = 3.
        return (int)((value >>> 32) ^ (value & (~0L)));
    }

    private FileMetaInfo(IFilePath path, File f, Map<String,byte[]> checksums) {
        _path = path;
        // A directory's length is stored as 0 so equality and matching never depend on it.
        _is_directory = f.isDirectory();
        if (_is_directory) {
            _length = 0;
        } else {
            _length = f.length();
        }
        _last_modified = f.lastModified();
        _checksums = checksums;
    }

    /**
     * Get the file.
     * The file could be going to be modified at any time - so this might not actually still be a true file
     * (the one from which this was built).
     */
    public File getFile()
            throws IOException
    {
        return _path.getFile();
    }

    /**
     * Get the meta info of the files under the current one (including that of the current one).
     */
    public static Collection<FileMetaInfo> getInfoWithChildren(SimpleFilePath fb, FilenameFilter filter,
            FileChecksumGenerator evaluator)
            throws IOException
    {
        Collection<FileMetaInfo> results = new ArrayList<>(50);
        getInfoWithChildren(fb, filter, evaluator, results);
        return results;
    }

    /**
     * Like {@link #getInfoWithChildren(SimpleFilePath, FilenameFilter, FileChecksumGenerator)},
     * without checksums: only names, sizes and times, which reading the disk can't fail to give.
     */
    public static Collection<FileMetaInfo> getInfoWithChildren(SimpleFilePath fb, FilenameFilter filter)
    {
        Collection<FileMetaInfo> results = new ArrayList<>(50);
        addInfoWithChildren(fb, filter, results);
        return results;
    }

    private static void addInfoWithChildren(SimpleFilePath fb, FilenameFilter filter, Collection<FileMetaInfo> files)
    {
        if (!files.add(createWithoutChecksums(fb))) {
            return;
        }
        String[] children = fb.getFile().list(filter);
        if (children != null) {
            for (String child: children) {
                addInfoWithChildren(new FilePath(fb, child), filter, files);
            }
        }
    }

    /**
     * Get the meta info of the file with children (possibly accepted by a filter), and put results in a collection.
     */
    public static void getInfoWithChildren(SimpleFilePath fb, FilenameFilter filter, FileChecksumGenerator evaluator,
            Collection<FileMetaInfo> files)
            throws IOException
    {
        // A collection that rejects the info as already present stops the walk there, so a Set
        // visits each equal entry once. A List accepts all.
        if (!files.add(createWithChecksums(fb, evaluator))) {
            return;
        }
        // list() returns null for a plain file or on an I/O error, which ends the recursion.
        String[] children = fb.getFile().list(filter);
        if (children != null) {
            for (String child: children) {
                getInfoWithChildren(new FilePath(fb, child), filter, evaluator, files);
            }
        }
    }

    /* members */

    /**
     * The simple file path information.
     */
    public final IFilePath _path;
    /** The file size. This should only matter with files. */
    public final long _length;
    /** The file's last modification time. */
    public final long _last_modified;
    /** Whether the file is a directory. */
    public final boolean _is_directory;
    /** All the checksums of the file. */
    private final Map<String,byte[]> _checksums;

    /**
     * Read once when the class loads; later changes to the property are not seen.
     */
    private static final long MODIFICATION_GRANULARITY = SystemProperties.getInstance().getAllowedFileModificationGranularity().toMilliSeconds();
    private static final long serialVersionUID = 6744369095194005873L;
}
