package com.dalvinia.net.mime;

import com.aldelix.util.Debug;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;

class WindowsMimeDatabase
    extends MimeDatabase
    implements Closeable
{
    WindowsMimeDatabase()
        throws IOException, NoSuchElementException
    {
        //
        // throws NoSuchElementException if the mime database isn't installed.
        //
        _system_mime_database = RegistryRoot.HKEY_CLASSES_ROOT.openSubKey(WINDOWS_MIME_DATABASE, 131072);
    }

    @Override public boolean collectExtensions(Collection<? super String> extensions, String mime)
    {
        try
        {
            RegistryKey content_type = _system_mime_database.openSubKey(mime, 1);
            String extension;
            try
            { extension = content_type.getStringValue("Extension"); }
            finally
            { content_type.close(); }
            return extensions.add(normalizeFileExtension(extension));
        }
        catch (NoSuchElementException nsee)
        {
            // Missing data is expected here, so it isn't logged.
            return false;
        }
        catch (IOException ex)
        {
            Debug.log.out("WindowsMimeDatabase - Unable to query Windows MIME database for Content Type " + mime,
                          ex);
            return false;
        }
    }

    /** @return the mime type that the application has registered for a particular extension,
     *          or null if none are set.
     */
    @Override public String getMimeTypeForExtension(String extension)
    {
        try
        {
            RegistryKey key = RegistryRoot.HKEY_CLASSES_ROOT.openSubKey(withPrefix(extension),
                                                                        1);
            try
            { return key.getStringValue("Content Type"); }
            finally
            { key.close(); }
        }
        catch (NoSuchElementException nsee)
        {
            // openSubKey throws this when the extension isn't registered;
            // that is an expected outcome, so it isn't logged.
            return null;
        }
        catch (IOException ex)
        {
            Debug.log.out("WindowsMimeDatabase - unable to query mime type for extension " + extension,
                          ex);
            return null;
        }
    }

    /** Closes the MIME database registry key.
     *
     */
    public void close()
        throws IOException
    { _system_mime_database.close(); }

    private final RegistryKey _system_mime_database;
    private final static String WINDOWS_MIME_DATABASE = "MIME\\DataBase\\Content Type";
}
