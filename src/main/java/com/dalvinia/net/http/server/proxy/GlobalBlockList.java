package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * GlobalBlockList represents a persisted, global list of blocked domains and URLs for a system.
 * It provides generators for rules (Rule interface) that are used to deny requests for resources
 * from those blocked domains and URLs.
 */
public class GlobalBlockList
{
    /**
     * Value to indicate that a domain or URL is being blocked.
     */
    public static final String BLOCK_VALUE = "BLOCK";

    /**
     * Value to indicate that a URL is to be dropped.
     */
    public static final String DROP_VALUE = "DROP";

    private static GlobalBlockList _instance;
    /**
     * These are the preference file names, each holding one list as key=value properties.
     */
    public static final String DOMAIN_FILE_NAME = "domainblock.cfg";
    public static final String URL_FILE_NAME = "urlblock.cfg";
    public static final String DROP_FILE_NAME = "urldrop.cfg";

    /**
     * Returns a rule that recognizes when a request is for a blocked domain.  A Rule recognizes
     * a specific type of pattern in a string (usually a URL or domain).
     */
    public HostPassThroughIntercept.Rule denyDomains()
    {
        return new HostPassThroughIntercept.Rule()
        {
            public boolean recognize(String domain)
            {
                // A domain matches only when its exact key maps to BLOCK. Missing keys or any
                // other value do not match.
                return BLOCK_VALUE.equals(_domain_list.getProperty(domain));
            }
        };
    }

    /**
     * Returns a rule that recognizes when a request is for a resource at a blocked URL.  A Rule recognizes
     * a specific type of pattern in a string (usually a URL or domain).
     */
    public HostPassThroughIntercept.Rule denyURLs()
    {
        // The same exact-key rule applies to URLs. A URL listed with DROP in this file is not
        // blocked.
        return new HostPassThroughIntercept.Rule()
        {
            public boolean recognize(String url)
            {
                return BLOCK_VALUE.equals(_url_list.getProperty(url));
            }
        };
    }

	public HostPassThroughIntercept.Rule dropURLs()
	{
		return new HostPassThroughIntercept.Rule()
		{
			public boolean recognize(String url)
			{
				// The drop list is a separate file, and its entries must carry the value DROP.
				return DROP_VALUE.equals(_drop_list.getProperty(url));
			}
		};
	}

    /**
     * Constructor.
     */
    private GlobalBlockList()
    {
    }

    /**
     * Gets the list of file URLs that should be blocked.
     */
    public Properties getURLList()
    {
        // The live Properties object is returned, not a copy. Edits take effect at once in
        // existing rules and are what saveUrlList writes.
        return _url_list;
    }

    /**
     * Gets the list of domains that should be blocked.
     */
    public Properties getDomainList()
    {
        return _domain_list;
    }

    /**
     * Loads the domain block, URL block and URL drop lists from their preference files.
     */
    public synchronized void loadFromFile()
    {
		// domain block list
        _domain_list.clear();
        // Each list is loaded independently. An error is logged and leaves only that list empty,
        // or holding whatever entries were read before the failure.
        try
		{
			URL source = _domain_list_file.getSource();
			// A null source means no file is present, and the list stays empty.
			if (source != null)
			{
				InputStream in = source.openStream();
				try
				{
					_domain_list.load(in);
				}
				finally
				{
					in.close();
				}
			}
			else
			{
				Debug.log.out("Domain block list file not present");
			}
		}
		catch (Exception e)
		{
			Debug.log.out("Error loading domain block list", e);
		}

        _url_list.clear();

		// URL block list
		try
		{
			URL source = _url_list_file.getSource();
			if (source != null)
			{
				InputStream in = source.openStream();
				try
				{
					_url_list.load(in);
				}
				finally
				{
					in.close();
				}
			}
			else
			{
				Debug.log.out("URL block list file not present");
			}
		}
		catch (Exception e)
		{
			Debug.log.out("Error loading URL block list", e);
		}

		// URL drop list
		_drop_list.clear();
		try
		{
			URL source = _drop_list_file.getSource();
			if (source != null)
			{
				InputStream in = source.openStream();
				try
				{
					_drop_list.load(in);
				}
				finally
				{
					in.close();
				}
			}
			else
			{
				Debug.log.out("URL drop list file not present");
			}
		}
		catch (Exception e)
		{
			Debug.log.out("Error loading URL drop list", e);
		}
    }

    /**
     * Add an entry in the domain block list for the given host.
     */
    public void blockDomain(String host) {
        // This goes through the synchronized block(), so it cannot interleave with a reload or a
        // save.
        block(_domain_list, host);
    }

    /**
     * Marks the given key as blocked in the given list.
     */
    private synchronized void block(Properties props, String key)
    {
        // Any existing value for the key is replaced by BLOCK.
        props.put(key, BLOCK_VALUE);
    }

    /**
     * Add an entry in the URL block list for the given URL.
     */
    public void blockUrl(String url) {
        block(_url_list, url);
    }

    /**
     * Saves the updated domain list.
     */
    public synchronized void saveDomainList() throws IOException
    {
        // FileOutputStream truncates the destination, so the whole in-memory list is rewritten
        // each time.
        OutputStream out = new FileOutputStream(_domain_list_file.getDestination());
        try
        {
            _domain_list.store(out, null);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Saves the updated URL list.
     */
    public synchronized void saveUrlList() throws IOException
    {
        OutputStream out = new FileOutputStream(_url_list_file.getDestination());
        try
        {
            _url_list.store(out, null);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Removes the block list files from persistent storage, then sets the in-memory block lists
     * to their default values.
     */
    public synchronized void revertToDefaults()
    {
        // Delete results are ignored. loadFromFile then reads whatever each PreferenceFile source
        // resolves to once the destination is gone.
        _domain_list_file.getDestination().delete();
        _url_list_file.getDestination().delete();
        _drop_list_file.getDestination().delete();
        loadFromFile();
    }

    /**
     * Returns the global singleton instance.
     */
    public static synchronized GlobalBlockList getInstance()
    {
        // The instance is created and loaded once, under the class lock.
        if (_instance == null)
        {
            _instance = new GlobalBlockList();
            _instance.loadFromFile();
        }
        return _instance;
    }

    /**
     * Creates and returns a new instance, for use in unit tests.
     */
    public static GlobalBlockList createUnitTestInstance()
    {
        // This instance is not the singleton and is not loaded from files, so all lists start
        // empty.
        return new GlobalBlockList();
    }

    /**
     * The lists are final and only ever cleared and refilled. Rules handed out earlier therefore
     * always see the current contents.
     */
    private final Properties _domain_list = new Properties();
    private final PreferenceFile _domain_list_file = new PreferenceFile(DOMAIN_FILE_NAME);
    private final Properties _url_list = new Properties();
    private final PreferenceFile _url_list_file = new PreferenceFile(URL_FILE_NAME);
	private final Properties _drop_list = new Properties();
	private final PreferenceFile _drop_list_file = new PreferenceFile(DROP_FILE_NAME);
}
