package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Utility class for finding the files for a given folder. */
public class PreferenceFolder
  {
    /**
     * Constructs the path object linking to the specified folder inside the
     * configuration or preferences folders.
     * @param name The folder-name, e.g. "certificates". The preferences
     * folder is searched first, then the configuration folder
     */
    public PreferenceFolder
      (
        String name
      )
      {
        _folder_chain = new File [] {
            new File(SystemProperties.getPreferencesFileLocation(), name),
            new File(SystemProperties.getConfigFileLocation(), name)
          };
      }

    /**
     * Constructs the path object with the specified list. Files will be listed
     * in the order of the paths passed here.
     * @param folders The list of paths to navigate for a collection of files
     */
    public PreferenceFolder
      (
        File ... folders
      )
      {
        if (folders.length == 0)
          {throw new IllegalArgumentException();}
        for (File folder : folders)
          {
            if (!folder.exists() || !folder.isDirectory())
              {throw new IllegalArgumentException
                ("Folder does not exist! This might be because your"
                + " working directory is not set correctly.");}
          }
        _folder_chain = folders;
      }

    /**
     * List the files in the folder chain. A file name found in an earlier
     * folder hides the same name in later folders.
     * @param extension The file extension of files to include, e.g.
     * ".properties". Files must match all characters exactly. A null value will
     * cause all files to be listed.
     * @return A list of files in the folder chain.
     */
    public Collection<PreferenceFile> listFiles
      (
        String extension
      )
      {
        FilenameFilter filter = createFilter(extension);
        // Put the primary folder first so that its files take precedence
        // over same-named files in the later folders.
        Collection<PreferenceFile> result = new ArrayList<PreferenceFile>(15);

        // Get everyting locally first
        File [] files = _folder_chain[0].listFiles(filter);
        if (files != null)
          {
            for (File f : files)
              {result.add(getPreferenceFile(f.getName(), f));}
          }
        // Now get what we can find in the remaining folders
        for (int src_folder=1; src_folder < _folder_chain.length; src_folder++)
          {
            files = _folder_chain[src_folder].listFiles(filter);
            if (files != null)
              {
                for (File f : files)
                  {
                    URL src = convert(f);
                    if (src != null)
                      {result.add(new PreferenceFile(src, new File(_folder_chain[0], f.getName())));}
                  }
              }
          }
        return result;
      }

    /**
     * Return the specified <code>PreferenceFile</code> object associated with
     * this folder. If the underlying file does not exist, the return-value
     * should be checked on whether or not the file can be made (e.g. by calling
     * {@link PreferenceFile#getSource()}.
     * @param name The file-name of the file
     * @return A <code>PreferenceFile</code> object
     */
    public PreferenceFile getPreferenceFile
      (
        String name
      )
      {
        return getPreferenceFile(name, new File(_folder_chain[0], name));
      }

    private PreferenceFile getPreferenceFile
      (
        String name,
        File destination
      )
      {
        URL result = null;
        for (int chain=1; chain < _folder_chain.length && result == null;
            chain++)
          {
            File f = new File(_folder_chain[chain], name);
            if (f.exists())
              {result = convert(f);}
          }
        return new PreferenceFile(result, destination);
      }

    private static URL convert
      (
        File f
      )
      {
        URL result = null;
        try {result = f.toURL();}
        catch (MalformedURLException mue)
          {Debug.log.out("PreferenceFolder.convert() - error resolving file "
            + f, mue);}
        return result;
      }

    /**
     * Create a filter to use in {@link #listFiles(String)}
     * @param extension The extension
     * @return An <code>FilenameFilter</code> object
     */
    protected FilenameFilter createFilter
      (
        String extension
      )
      {
        return new PreferenceFileFilter(extension);
      }


    /**
     * A filter for PreferencesFiles (files that may or may not currently
     * exist).
     */
    protected static class PreferenceFileFilter implements FilenameFilter
      {
        /**
         * Construct a filter object that accepts each file name only once.
         * @param extension The extension
         */
        protected PreferenceFileFilter
          (
            String extension
          )
          {
            _extension = extension;
          }

        @Override
        public boolean accept
          (
            File dir,
            String name
          )
          {
            // We get called once per folder.
            if (_extension != null && !name.endsWith(_extension))
              {return false;}
            if (!_found.add(name))
              {return false;}
            return true;
          }

        private final Set<String> _found = new HashSet<String>();
        /** The file extension specified in the constructor. */
        protected final String _extension;
      }

    /**
     * Create a file that is unique within this folder.
     * @param prefix A string identifying the type of file we're creating,
     * e.g. "playback logs".
     * @param extension The extension to give the file name.
     * @return A <code>PreferenceFile</code> object for this file. Any parent
     * folders necessary will be created; the file itself will be created. This
     * ensures that the next call to {@link #listFiles(String)} will return
     * this file (assuming all extension match).
     * @throws IOException if an error occurs creating the new file
     */
    public synchronized PreferenceFile createUniqueFile
      (
        String prefix,
        String extension
      ) throws IOException
      {
        File child = new File(_folder_chain[0],
            FileUtilities.createUniqueFileName(prefix, extension, _folder_chain));
        PreferenceFile pf = new PreferenceFile(null, child);
        pf.verifyPath();
        if (!child.createNewFile())
          {throw new IOException("Unable to create file " + child);}
        return pf;
      }

    /** Configured in constructor */
    private final File [] _folder_chain;
  }
