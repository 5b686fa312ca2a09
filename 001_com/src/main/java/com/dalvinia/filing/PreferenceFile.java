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
 * PreferenceFile represents a configuration file either stored on the filing
 * system (the working directory or configuration directory), or from the Jar
 * file (the default).
 */
public class PreferenceFile
  {
    /**
     * Construct a preference file object.
     * @param name The base-name of the file, e.g. "preferences.properties".
     */
    public PreferenceFile
      (
        String name
      )
      {
        this
          (
            lookupSource(name),
            new File(SystemProperties.getPreferencesFileLocation(), name)
          );
      }

    /**
     * Construct a temporary file that will be populated from the source file
     * content.
     * @param source Where the files data comes from, optional
     * @param dest_prefix The prefix to use name-wise for the temporary file,
     * e.g. "wpt_pref_".
     * @param dest_suffix The suffix to use name-wise for the temporary file,
     * e.g. ".properties". Optional, may be null.
     */
    public PreferenceFile
      (
        File source,
        String dest_prefix,
        String dest_suffix
      ) throws IOException
      {
        this
          (
            ((source != null)
              ? source.toURL()
              : null),
            File.createTempFile(dest_prefix, dest_suffix)
          );
        _destination.deleteOnExit(); // Just in case!
        _destination.delete(); // Delete so that we create this file on-demand only.
      }

    PreferenceFile
      (
        URL source,
        File destination
      )
      {
        _source = source;
        _destination = destination;
      }

    /**
     * Return the destination to be writed. This may differ from the source in
     * that it represents where user changes *to* the source will be written.
     * @return The destination for this file, never <code>null</code>.
     */
    public File getDestination()
      {
        return _destination;
      }

    /**
     * Cleans up the destination, if possible, so that it no longer exists on
     * the file system.
     * @return <code>true</code> if the file was deleted or did not exist in the
     * first place, <code>false</code> if the file exists and cannot be deleted.
     */
    public boolean deleteDestination()
      {
        return !_destination.exists() || _destination.delete();
      }

    /**
     * Open the file to write any data for this destination. Should only be
     * called after checking {@link #isRemovable()}.
     * @return An <code>OutputStream</code> where data can be written to
     * customize the data for this secondary source/destination.
     * @throws IOException If an error occurred opening the destination
     */
    public OutputStream openDestination() throws IOException
      {
        verifyPath();
        return new FileOutputStream(_destination);
      }

    /** Create any missing parent folders of the destination. */
    void verifyPath()
      {
        if (!_destination.exists())
          {
            File parent = _destination.getParentFile();
            if (parent != null && !parent.exists())
              {parent.mkdirs();}
          }
      }

    /**
     * Return if the data for this destination can be safely removed.
     * @return <code>true</code> if there is no installed source and the
     * destination either does not exist or can be written, <code>false</code>
     * otherwise
     */
    public boolean isRemovable()
      {
        return _source == null &&
            (!_destination.exists() || _destination.canWrite());
      }

    /**
     * Returns an URL that represents the source provided in the constructor if
     * the destination doesn't exist, or the destination as a URL if it does
     * exist.
     * @return An URL corresponding to the package resource or file, may be
     * <code>null</code>.
     * @see #getInstalledSource()
     */
    public URL getSource()
      {
        if (isDestinationCurrentSource())
          {
            try
              {return _destination.toURL();}
            catch (MalformedURLException mue)
              {Debug.log.out
                ("PreferenceFile.getDatasource() for file " + _destination, mue);}
          }
        return _source;
      }

    /**
     * Return the source of this data (as provided in the constructor), NOT the
     * destination. This may return <code>null</code> if there was no default
     * configuration file stored on the file system or in the JAR.
     * @return An URL to the source, or <code>null</code>
     * @see #getSource()
     */
    public URL getInstalledSource()
      {
        return _source;
      }

    /**
     * Opens an InputStream for the current source (if any). Returns
     * {@link #getSource()}.openStream() if the source exists, otherwise throws
     * a FileNotFoundException.
     * @return An InputStream used to read the data for this file
     * @throws IOException may occur if an error occurred opening the stream or
     * there is no such file
     */
    public InputStream openSource() throws IOException
      {
        URL source = getSource();
        if (source == null)
          {throw new FileNotFoundException();}
        return source.openStream();
      }

    /**
     * Return if the destination is the current source, i.e. the destination
     * exists on the file system and changes must be made there.
     * @return <code>true</code> if the destination exists (and should be used),
     * <code>false</code> otherwise
     */
    public boolean isDestinationCurrentSource()
      {
        return _destination.exists();
      }

    /**
     * If the destination does not exist, make a copy of the primary source in
     * the destination. This is a no-op if the source is already in the
     * destination. If an error occurs while copying the source, the destination
     * will be deleted.
     * @throws IOException If an error occured writting the destination
     */
    public void makeDestinationIntoSource() throws IOException
      {
        if (_source != null && !isDestinationCurrentSource())
          {
            try
              {
                OutputStream out = openDestination();
                try
                  {StreamUtils.copyAndCloseInput(_source.openStream(), out);}
                finally
                  {out.close();}
              }
            catch (IOException ex)
              {
                _destination.delete();
                throw ex;
              }
          }
      }

    private static URL lookupSource
      (
        String name
      )
      {
        // Look in the config dir specified by the user
        String config_location = SystemProperties.getConfigFileLocation();
        File src = new File(config_location, name);
        if (src.exists())
          {
            try {return src.toURL();}
            catch (MalformedURLException mue)
              {Debug.log.out("PreferenceFile(String) error resolving file "
                  + src, mue);}
          }

        // Look in the jar
        return PreferenceFile.class.getClassLoader().getResource(getResourceName(name));
      }

    private static String prepForUrl(String s)
      {return s.replace(File.separatorChar, '/');}

    private static String getResourceName(String name)
      {
        StringBuilder builder = new StringBuilder(prepForUrl("config/"));
        if (builder.charAt(builder.length() -1) != '/')
          {builder.append('/');}
        builder.append(prepForUrl(name));
        return builder.toString();
      }


    private final File _destination;
    private final URL _source;
    /** ".properties" */
    public static final String DEFAULT_PROPERTIES_SUFFIX = ".properties";
  }
