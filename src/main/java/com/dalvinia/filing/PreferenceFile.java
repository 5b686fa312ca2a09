package com.dalvinia.filing;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The source of a datastream - either a remote address or a local file.
 *
 */
public class PreferenceFile
{
    /**
     * Create an item from a filename relative to the base dir.
     * The name must be a file name without any path information.
     * For example
     *  init("foo.bar");
     */
    public PreferenceFile(String file) {
        // The source comes from the config folder or else the class loader, and may be null. The
        // destination is always in the preferences location.
        this(lookupSource(file), new File(SystemProperties.getPreferencesFileLocation(), file));
    }

    /**
     * Create an item whose destination is a new temporary file.
     * For example
     *  init(someSource, "foo"); // yields foo000001.tmp # the actual file might depend on the implementation
     */
    public PreferenceFile(File source, String dest_prefix, String dest_suffix)
            throws IOException
    {
        // createTempFile reserves a unique name by creating the file. Deleting it again leaves no
        // destination, so getSource() keeps returning the source until something is written.
        // deleteOnExit() still removes a file written there later.
        this(source != null ? source.toURL() : null, File.createTempFile(dest_prefix, dest_suffix));
        _destination.deleteOnExit();
        _destination.delete();
    }

    PreferenceFile(URL source, File destination) {
        _source = source;
        _destination = destination;
    }

    /**
     * Return the final destination file.
     */
    public File getDestination() {
        return _destination;
    }

    /**
     * Delete the destination file.
     * @return false if the destination exists and could not be deleted
     */
    public boolean deleteDestination() {
        // A destination that does not exist counts as deleted.
        if (_destination.exists() && !_destination.delete()) {
            return false;
        }
        return true;
    }

    /**
     * Create a new destination file and open it for writting.
     * Before opening the file, missing parent directories are created.
     * @return the new file's output stream - this should be closed asap
     */
    public OutputStream openDestination()
            throws IOException
    {
        verifyPath();
        // FileOutputStream truncates an existing destination, so old content is lost once this
        // returns.
        return new FileOutputStream(_destination);
    }

    /**
     * Verify the availability of the physical path where the destination file should be created.
     * If paths are missing, they will be created.
     */
    void verifyPath() {
        if (!_destination.exists()) {
            File parent = _destination.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs() result is not checked; a failure appears as an exception when the
                // stream is opened.
                parent.mkdirs(); // Try to create the missing parent directory
            }
        }
    }

    /**
     * Return true if this resource is deletable - not one set to be in a resource.
     * This is only possible if the resource is a file that is currently writable.
     */
    public boolean isRemovable() {
        // Only an item with no installed source qualifies, and only if its destination is absent
        // or writable.
        if (_source == null && (!_destination.exists() || _destination.canWrite())) {
            return true;
        }
        return false;
    }

    /**
     * Return the current datastream source URL.
     * This is either the current updated copy, or else the original file.
     * This might be null if there is no original file (in a check-out kind of sense).
     */
    public URL getSource() {
        // Once the destination exists it wins over the installed source, even if it is empty.
        if (isDestinationCurrentSource()) {
            try {
                return _destination.toURL();
            } catch (MalformedURLException mue) {
                Debug.log.out("PreferenceFile.getDatasource() for file " + _destination, mue);
            }
        }
        // If the destination cannot become a URL, the installed source is used instead.
        return _source;
    }

    /**
     * Return the most recently installed source (or null if one wasn't ever defined).
     * With most implementation of {@link PreferenceFolder}, this would return a source
     * that is returned as part of {@link PreferenceFolder#listFiles(String)}.
     * <br>
     * <br><b>Note:</b> It depends on {@link PreferenceFile} in how the destination was <em>generated</em>
     * (through checkout or through a generation).
     */
    public URL getInstalledSource() {
        return _source;
    }

    /**
     * Create and return the most appropriate resource to read the current data.
     * If the destination file exists, the datastream will be read from it - if not it will
     * be read from the original source.
     *
     * @exception IOException if the operation could not open the most appropriate resource to read this information
     */
    public InputStream openSource()
            throws IOException
    {
        URL source = getSource();
        // No destination and no installed source: reported as a missing file rather than returning
        // null.
        if (source == null) {
            throw new FileNotFoundException();
        }
        return source.openStream();
    }

    /**
     * Return true if the current source is in the destination file.
     */
    public boolean isDestinationCurrentSource() {
        return _destination.exists();
    }

    /**
     * Copy the installed source into the destination file, if the destination does not exist yet.
     */
    public void makeDestinationIntoSource()
            throws IOException
    {
        // Does nothing when there is no installed source or the destination already exists, so
        // user changes are never overwritten.
        if (_source != null && !isDestinationCurrentSource()) {
            try {
                OutputStream out = openDestination();
                try {
                    StreamUtils.copyAndCloseInput(_source.openStream(), out);
                } finally {
                    // The output is closed on every path.
                    out.close();
                }
            } catch (IOException ex) {
                // A partly copied destination would otherwise become the current source, so it is
                // removed before the error is rethrown.
                _destination.delete();
                throw ex;
            }
        }
    }

    /**
     * Look for the source file first in the shared configuration directory, and if that is not found,
     * then in the class loader.
     */
    private static URL lookupSource(String file) {
        String config_location = SystemProperties.getConfigFileLocation();
        File src = new File(config_location, file);
        if (src.exists()) {
            try {
                return src.toURL();
            } catch (MalformedURLException mue) {
                Debug.log.out("PreferenceFile(String) error resolving file " + src, mue);
            }
        }

        return PreferenceFile.class.getClassLoader().getResource(getResourceName(file));
    }

    /**
     * Massage the input a little so that it works for URLs.
     */
    private static String prepForUrl(String s) {
        // Turns a platform separator into '/'. On Windows "sub\a.properties" becomes
        // "sub/a.properties".
        return s.replace(File.separatorChar, '/');
    }

    /**
     * Get the properties resource name.
     * This resource is acquired from the class loader of this class.
     */
    private static String getResourceName(String file) {
        StringBuilder builder = new StringBuilder(prepForUrl("config/"));
        // Guarantees exactly one '/' between "config" and the file name.
        if (builder.charAt(builder.length()-1) != '/') {
            builder.append('/');
        }
        builder.append(prepForUrl(file));
        return builder.toString();
    }

    /* members */

    /** The destination file. */
    private final File _destination;
    /** The original source of the data, or null. */
    private final URL _source;

    public static final String DEFAULT_PROPERTIES_SUFFIX = ".properties";
}
