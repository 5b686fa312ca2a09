/*
 * Owns a temporary Chrome profile folder for one virtual user. initializeVUResources must run
 * first: it creates the root with Default and Downloads subfolders and passes their locations to
 * the shared context. Between testcases, cookies, cache and download contents are cleared, and at
 * the end the whole root is removed through the inherited helper.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ChromeResourceManager extends BrowserResourceManager
{
    public ChromeResourceManager(BrowserContext browser_context)
    {
        _context = browser_context;
    }
    
    @Override
    public void initializeVUResources() throws IOException
    {
        // create the temp directory
        File root = File.createTempFile("WPVU-", null);
        if (root.exists())
        {
            boolean deleted = root.delete();
            if (!deleted)
            {
                throw new IOException("Unable to remove existing VU resource folder: " + root.getAbsolutePath());
            }
        }
        boolean created = root.mkdir();
        if (!created)
        {
            throw new IOException("Unable to create VU resource folder: " + root.getAbsolutePath());
        }
        _user_profile_location = root;
        
        // create the default folder
        File folder = getDefaultFolder();
        created = folder.mkdir();
        if (!created)
        {
            throw new IOException("Unable to create folder: " + folder.getAbsolutePath());
        }
        
        // create downloads folder
        File downloads_folder = getDownloadFolder();
        created = downloads_folder.mkdir();
        if (!created)
        {
            throw new IOException("Unable to create folder: " + downloads_folder.getAbsolutePath());
        }
        
        // set these on the contexts for later
        _context.setUserProfileLocation(root);
        _context.setDownloadLocation(downloads_folder);
    }
    
    @Override
    public void cleanupTestcaseResources()
    {
        // If the Default folder is missing, nothing is cleaned up. A missing cookie file is logged
        // but does not stop cleanup of the others.
        File default_folder = getDefaultFolder();
        if (!default_folder.exists())
        {
            return;
        }
        List<String> cookie_filenames = Arrays.asList(new String[]{"Cookies", "Cookies-journal"});
        for (String filename: cookie_filenames)
        {
            File cookie_file = new File(default_folder, filename);
            if (cookie_file.exists())
            {
                boolean deleted = cookie_file.delete();
                if (!deleted)
                {
                    Debug.log.out("Unable to delete cookie file: " + cookie_file);
                }
            }
            else
            {
                Debug.log.out("Unable to locate cookie file: " + cookie_file);
            }
        }
        FileUtilities.deleteDirectoryContents(getCacheFolder());
        // Downloads are cleared only when the context reports a downloads folder.
        if (_context.getDownloadsFolder() != null)
        {
            FileUtilities.deleteDirectoryContents(getDownloadFolder());
        }
    }
    
    private File getDefaultFolder()
    {
        return new File(_user_profile_location, "Default");
    }
    
    private File getDownloadFolder()
    {
        return new File(_user_profile_location, "Downloads");
    }
    
    private File getCacheFolder()
    {
        return new File(getDefaultFolder(), "Cache");
    }
    
    @Override
    public void cleanupVUResources()
    {
        // Deletes the whole profile root including Default, Downloads and the logs inside it; the
        // helper ignores a null root.
        removeFolder(_user_profile_location);
    }

    private BrowserContext _context;
    private File _user_profile_location;
}
