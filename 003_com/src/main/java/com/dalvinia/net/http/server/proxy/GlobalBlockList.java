/*
 * Keeps two shared lists of blocked names, one for domains and one for full URLs, each held as
 * Properties read from a preference file's source and written to its destination. getInstance
 * creates the shared instance and loads both lists once. blockDomain and blockUrl add entries in
 * memory only, and saveDomainList or saveUrlList must be called to persist them. denyDomains and
 * denyURLs return rules that read the live Properties, so entries added or reloaded later also
 * change rules handed out earlier.
 */
package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

public class GlobalBlockList {

  private GlobalBlockList() {}
  
  public Properties getURLList() {return _url_list;}
  public Properties getDomainList() {return _domain_list;}
  
  public synchronized void loadFromFile()
  {
    // Clearing first means a missing or unreadable file leaves the list empty rather than keeping
    // old entries. Errors are logged, not thrown, and a failure on the domain list does not stop
    // the URL list from loading.
    _domain_list.clear();
    try
    {
      URL source = _domain_list_file.getSource();
      if (source != null)
      {
        InputStream is = source.openStream();
        try
        {
          _domain_list.load(is);
        }
        finally
        {
          // Closing in finally releases the stream even when load throws.
          is.close();
        }
      }
      else
        Debug.log.out("Domain block list file not present");
    }
    catch (Exception e)
    {
      Debug.log.out("Error loading domain block list", e);
    }
    
    _url_list.clear();
    try
    {
      URL source = _url_list_file.getSource();
      if (source != null)
      {
        InputStream is = source.openStream();
        try
        {
          _url_list.load(is);
        }
        finally
        {
          is.close();
        }
      }
      else
        Debug.log.out("URL block list file not present");
    }
    catch (Exception e)
    {
      Debug.log.out("Error loading URL block list", e);
    }
  }

  public void blockDomain(String domainName) {block(_domain_list, domainName);}
  
  /**
   * Every entry maps the name to BLOCK_VALUE, and the rules test for exactly that value, so a file
   * entry with any other value is not treated as blocked.
   */
  private synchronized void block(Properties p, String name)
  {
    p.put(name, BLOCK_VALUE);
  }

  public void blockUrl(String url) {block(_url_list, url);}
  
  public synchronized void saveDomainList() throws IOException
  {
    // Writes the whole in-memory list, replacing what the destination held before.
    OutputStream os = new FileOutputStream(_domain_list_file.getDestination());
    try
    {
      _domain_list.store(os, null);
    }
    finally
    {
      os.close();
    }
  }

  public synchronized void saveUrlList() throws IOException
  {
    OutputStream os = new FileOutputStream(_url_list_file.getDestination());
    try
    {
      _url_list.store(os, null);
    }
    finally
    {
      os.close();
    }
  }

  public synchronized void revertToDefaults()
  {
    // The boolean results of delete are ignored; loadFromFile then reloads from whatever the
    // preference files' sources give.
    _domain_list_file.getDestination().delete();
    _url_list_file.getDestination().delete();
    loadFromFile();
  }

  public HostPassThroughIntercept.Rule denyDomains()
  {
    return new HostPassThroughIntercept.Rule(){
      public boolean recognize(String o)
      {
        // Exact key lookup; parent-domain variants such as ".example.com" are produced by
        // HostPassThroughIntercept.recognizeDomain.
        return BLOCK_VALUE.equals(_domain_list.getProperty(o));
      }
    };
  }

  public HostPassThroughIntercept.Rule denyURLs()
  {
    return new HostPassThroughIntercept.Rule(){
      public boolean recognize(String o)
      {
        return BLOCK_VALUE.equals(_url_list.getProperty(o));
      }
    };
  }

  public static synchronized GlobalBlockList getInstance()
  {
    // Creation and first load happen under the class lock, so concurrent first callers share one
    // loaded instance.
    if (_instance == null)
    {
      _instance = new GlobalBlockList();
      _instance.loadFromFile();
    }
    return _instance;
  }
  
  public static GlobalBlockList createUnitTestInstance()
  {
    // Starts with empty lists and never reads the files; it is separate from the shared instance.
    return new GlobalBlockList();
  }
  
  private static GlobalBlockList _instance;

  private final Properties _domain_list = new Properties();
  private final PreferenceFile _domain_list_file = new PreferenceFile(DOMAIN_FILE_NAME);
  
  private final Properties _url_list = new Properties();
  private final PreferenceFile _url_list_file = new PreferenceFile(URL_FILE_NAME);
  
  public static final String DOMAIN_FILE_NAME = "domainblock.cfg";
  public static final String URL_FILE_NAME = "urlblock.cfg";
  
  public static final String BLOCK_VALUE = "BLOCK";
}
