package com.dalvinia.filing;

import com.aldelix.util.Debug;
import com.dalvinia.util.CollectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The evaluation of a file checksum.
 * This class is thread-safe.
 */
public class FileChecksumGenerator
{
    /**
     * Shared digests hold running state between calls, so evaluate() is synchronized over them and
     * over _buffer.
     */
    private final Collection<MessageDigest> _digests;

    /**
     * Create an evaluator that will generate a MD5 checksum for files.
     */
    public FileChecksumGenerator() {
        this(Collections.singleton("MD5"));
    }

    /**
     * Create an evaluator that will generate checksums for files using any of the
     * specified algorithms that are available in this environment.
     */
    public FileChecksumGenerator(Set<String> algorithms) {
        _digests = getAvailableAlgorithms(algorithms);
    }

    /**
     * Return the generators for the specified algorithms that are actually available in this environment.
     */
    public static Collection<MessageDigest> getAvailableAlgorithms(Set<String> algorithms) {
        // Names with no provider are logged and dropped, so the result can be shorter than the
        // set, or empty.
        List<MessageDigest> digests = new ArrayList<>(algorithms.size());
        for (String alg: algorithms) {
            try {
                digests.add(MessageDigest.getInstance(alg));
            } catch (NoSuchAlgorithmException nsae) {
                Debug.log.out("FileChecksumGenerator.getAvailableAlgorithms() - "
                        + "no digest algorithm " + alg, nsae);
            }
        }

        return digests;
    }

    /**
     * Evaluate a file giving all the checksums as a map (algorithm -> checksum).
     * @return the checksums - if the file is a directory or does not exist, returns an empty map
     * @exception IOException if the file cannot be read
     */
    public synchronized Map<String,byte[]> evaluate(File file)
            throws IOException
    {
        // With no usable algorithm the file is never opened; a directory or a missing file also
        // yields an empty map, not an exception.
        if (_digests.isEmpty() || file.isDirectory() || !file.exists()) {
            return Collections.emptyMap();
        }

        // An earlier read that failed part way leaves partial input in the digests, so they are
        // cleared before new data goes in.
        for (MessageDigest digest: _digests) {
            digest.reset();
        }
        FileInputStream in = new FileInputStream(file);
        try {
            int rd;
            // read() returns -1 at end of file, so a read of 0 bytes just adds nothing to the
            // digests.
            while((rd = in.read(_buffer)) >= 0) {
                for (MessageDigest digest: _digests) {
                    digest.update(_buffer, 0, rd);
                }
            }
        } finally {
            in.close();
        }

        // One digest gives an immutable single-entry map. Several give a map in the iteration
        // order of the digests.
        if (_digests.size() == 1) {
            MessageDigest md = CollectionUtils.first(_digests);
            return Collections.singletonMap(md.getAlgorithm(), md.digest());
        }

        Map<String,byte[]> results = new LinkedHashMap<>();
        for (MessageDigest md: _digests) {
            results.put(md.getAlgorithm(), md.digest());
        }
        return results;
    }

    /* members */

    /** The buffer used to read the file while calculating the checksums. */
    private final byte[] _buffer = new byte[DEFAULT_BUFFER_SIZE];

    /* static (constant) members */

    /** The (default) buffer size used to calculate the checksum. */
    private static final int DEFAULT_BUFFER_SIZE = 512*1024;
}
