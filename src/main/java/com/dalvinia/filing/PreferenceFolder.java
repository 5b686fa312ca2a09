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
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The location where files are preferenced.
 * The definition is a little fuzzy. For example, is the actual data coming from a database.
 * If the folder itself has a name, then each file should have that name - this is passed in from the class loader.
 */
public class PreferenceFolder
{
    /**
     * The filter remembers every accepted name. Sharing one instance across several folders lets
     * only the first folder listed supply a given name.
     */
    protected static class PreferenceFileFilter
            implements FilenameFilter
    {
        protected PreferenceFileFilter(String extension) {
            _extension = extension;
        }
    
        @Override
        public boolean accept(File dir, String name) {
            // A null extension accepts every name.
            if (_extension != null && !name.endsWith(_extension)) {
                return false;
            }
            // A name accepted before is rejected, which removes duplicates across folders.
            if (!_found.add(name)) {
                return false;
            }
    
            return true;
        }
    
        /* members */
    
        private final Set<String> _found = new HashSet<>();
        protected final String _extension;
    }

    /**
     * The repeated folder - and a base resource file that serves as the base for other files.
     */
    public PreferenceFolder(String name) {
        // The preferences folder comes first and is the destination; the config folder is only a
        // source.
        _folder_chain = new File[] { new File(SystemProperties.getPreferencesFileLocation(), name),
                new File(SystemProperties.getConfigFileLocation(), name) };
        _folder_name = name;
    }

    /**
     * A preference folder that comes from a user folder, but which needs to be initialized from
     * a bundled folder.
     *
     * @param userFolder the absolute File the user has chosen for their preferences
     * @param bundledName the folder name inside the bundle's config directory (e.g. "datasources")
     */
    public static PreferenceFolder forUserFolderAndBundledName(File userFolder, String bundledName) {
        return new PreferenceFolder(userFolder, bundledName);
    }

    /**
     * Private constructor for forUserFolderAndBundledName.
     * Sets _folder_name so that bundle lookups use the correct folder name.
     */
    private PreferenceFolder(File userFolder, String bundledName) {
        // The user folder is the destination. The bundled name picks both the config folder and
        // the bundle path.
        _folder_chain = new File[] { userFolder, new File(SystemProperties.getConfigFileLocation(), bundledName) };
        _folder_name = bundledName;
    }

    /**
     * The repeated folder from multiple chained folders.
     */
    public PreferenceFolder(File... folders) {
        // Verify that the folders exist. There is no point in starting up if this is not the case.
        // For example, the 'config' folder will not be found if the working directory is not set
        // correctly.
        if (folders.length == 0) {
            throw new IllegalArgumentException();
        }
        for (File folder: folders) {
            if (!folder.exists() || !folder.isDirectory()) {
                throw new IllegalArgumentException("Folder does not exist! This might be because your working directory is not set correctly.");
            }
        }
        // The caller's array is kept as the chain, so index 0 is the destination folder.
        _folder_chain = folders;
        // Set the folder name from the first folder (destination folder)
        // This is needed for bundle lookups when folder chain is used
        _folder_name = folders.length > 0 ? folders[0].getName() : null;
    }

    /**
     * Return the files from this file's location that have specific extensions.
     * Files which have the same name will be considered the same.
     */
    public Collection<PreferenceFile> listFiles(String extension) {
        // One filter for the whole listing means a name found in the destination hides the same
        // name in later folders. For example, a.properties in both folders yields only the
        // destination entry.
        FilenameFilter filter = createFilter(extension);
        Collection<PreferenceFile> result = new ArrayList<>(15);
        // Use the top folder (destination folder)
        File[] files = _folder_chain[0].listFiles(filter);
        if (files != null) {
            for (File f: files) {
                // Destination files still get their source from lower folders or the bundle
                // through getPreferenceFile().
                result.add(getPreferenceFile(f.getName(), f));
            }
        }

        // For the base folders, we know about the source location.
        // The destination is the top folder (destination folder).
        for (int src_folder = 1; src_folder < _folder_chain.length; src_folder++) {
            files = _folder_chain[src_folder].listFiles(filter);
            if (files != null) {
                for (File f: files) {
                    // A file that cannot become a URL is left out.
                    URL src = convert(f);
                    if (src != null) {
                        // Source from the lower folder, destination under the same name in the top
                        // folder.
                        result.add(new PreferenceFile(src, new File(_folder_chain[0], f.getName())));
                    }
                }
            }
        }

        // Also check bundle resources for additional files not yet found
        listFilesFromBundle(extension, result);
        return result;
    }

    /**
     * Return the file which represents the requested file.
     * @see PreferenceFile#getSource
     */
    public PreferenceFile getPreferenceFile(String file)
    {
        return getPreferenceFile(file, new File(_folder_chain[0], file));
    }

    private PreferenceFile getPreferenceFile(String file, File destination)
    {
        URL result = null;
        // Starts at index 1 so the destination is never its own source, and stops at the first
        // folder that has the file.
        for (int chain = 1; chain < _folder_chain.length && result == null; chain++) {
            File f = new File(_folder_chain[chain], file);
            if (f.exists()) {
                result = convert(f);
            }
        }
        // The bundle is tried last, and if it also fails the item has a null source.
        if (result == null) {
            // Try bundle resources if not found in file folders
            result = getFileFromBundle(file);
        }
        return new PreferenceFile(result, destination);
    }

    /**
     * Convert a file to a URL, without throwing an exception.
     * @return the URL of the file - or null if the conversion is not possible
     */
    private static URL convert(File f) {
        URL result = null;
        try {
            result = f.toURL();
        } catch (MalformedURLException mue) {
            Debug.log.out("PreferenceFolder.convert() - error resolving file " + f, mue);
        }
        return result;
    }

    /**
     * Create a filer capable of filtering by a file extension.
     * This is being created so that subclasses can add further policy and that allows them to describe a file being found.
     */
    protected FilenameFilter createFilter(String extension) {
        return new PreferenceFileFilter(extension);
    }

    /**
     * Return a new unique file.
     * @exception IOException if the file cannot be created
     */
    public synchronized PreferenceFile createUniqueFile(String prefix_hint, String suffix)
            throws IOException
    {
        // Synchronized so two callers on this folder are not handed the same name before the file
        // exists. The whole chain is passed to the name generator.
        File child = new File(_folder_chain[0], FileUtilities.createUniqueFileName(prefix_hint, suffix, _folder_chain));
        // A null source makes the new file removable (see isRemovable).
        PreferenceFile pf = new PreferenceFile(null, child);
        // Parents must exist before createNewFile(), which would otherwise throw.
        pf.verifyPath();
        // createNewFile() returns false if the name was taken in the meantime.
        if (!child.createNewFile()) {
            throw new IOException("Unable to create file " + child);
        }

        return pf;
    }

    /**
     * List files from bundle resources that aren't already in the result.
     */
    private void listFilesFromBundle(String extension, Collection<PreferenceFile> result) {
        try {
            // Get the bundle containing this class
            Bundle bundle = FrameworkUtil.getBundle(PreferenceFolder.class);
            if (bundle == null) {
                return;
            }

            // Build the bundle resource path
            String bundlePath = "/config/" + _folder_name;
            if (!bundlePath.endsWith("/")) {
                bundlePath = bundlePath + "/";
            }

            // Try to find all entries in the bundle folder
            Enumeration<String> entries = bundle.getEntryPaths(bundlePath);
            if (entries == null) {
                return;
            }

            // Track which file names we've already added
            Set<String> alreadyAdded = new HashSet<>();
            // Names already present are taken from each item's current source path, which is the
            // destination file once it exists. Items with no source add no name.
            for (PreferenceFile pf : result) {
                URL src = pf.getSource();
                if (src != null) {
                    String path = src.getPath();
                    int lastSlash = path.lastIndexOf('/');
                    if (lastSlash >= 0) {
                        alreadyAdded.add(path.substring(lastSlash + 1));
                    }
                }
            }

            // Process each entry from the bundle
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement();
                
                // Skip directories
                if (entry.endsWith("/")) {
                    continue;
                }

                // Extract file name from entry path
                int lastSlash = entry.lastIndexOf('/');
                String fileName = lastSlash >= 0 ? entry.substring(lastSlash + 1) : entry;

                // Skip if an extension is given and the file name doesn't match it
                if (extension != null && !fileName.endsWith(extension)) {
                    continue;
                }

                // Skip if we've already added this file.
                if (alreadyAdded.contains(fileName)) {
                    // Folder files take precedence over bundle entries of the same name.
                    continue;
                }

                URL bundleUrl = bundle.getEntry(entry);
                if (bundleUrl != null) {
                    // FileLocator.toFileURL() can extract the entry to disk so that it can be read
                    // through a file: URL.
                    URL fileUrl = FileLocator.toFileURL(bundleUrl);
                    // Create a PreferenceFile for this bundle resource.
                    result.add(new PreferenceFile(fileUrl, new File(_folder_chain[0], fileName)));
                }
            }
        } catch (Throwable t) {
            // Best-effort: OSGi bundle lookup may fail when plugins are unpacked or running outside OSGi
            Debug.log.out("PreferenceFolder.listFilesFromBundle() - Bundle resource lookup failed (this is normal if plugins are unpacked or running outside OSGi): " + t.getMessage());
        }
    }

    /**
     * Get a single file from bundle resources.
     * @param fileName the name of the file to get
     * @return the URL of the file from the bundle, or null if not found
     */
    private URL getFileFromBundle(String fileName) {
        try {
            // Get the bundle containing this class
            Bundle bundle = FrameworkUtil.getBundle(PreferenceFolder.class);
            if (bundle == null) {
                return null;
            }

            // Build the bundle resource path
            String bundlePath = "/config/" + _folder_name + "/" + fileName;
            URL bundleUrl = bundle.getEntry(bundlePath);
            if (bundleUrl != null) {
                return FileLocator.toFileURL(bundleUrl);
            }
        } catch (Throwable t) {
            // Best-effort: OSGi bundle lookup may fail when plugins are unpacked or running outside OSGi
            Debug.log.out("PreferenceFolder.getFileFromBundle('" + fileName + "') - Bundle resource lookup failed (this is normal if plugins are unpacked or running outside OSGi): " + t.getMessage());
        }
        // null both when the entry is absent and when the lookup failed.
        return null;
    }

    /* members */

    /* invariant */

    /** The folder chain where files will be used - the first in chain is the
     * final destination of files in this hierarchy. */
    private final File[] _folder_chain;
    /** The name of the folder, used for bundle resource lookups. */
    private final String _folder_name;
}
