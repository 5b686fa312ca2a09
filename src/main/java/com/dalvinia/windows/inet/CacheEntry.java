package com.dalvinia.windows.inet;

import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.StatusLine;

import java.io.File;

/**
 * Proxy for a WinInet cache entry.
 * <p>
 * The entry's properties are set through the mutators and written
 * to the cache by {@link #commit()}.
 */
public final class CacheEntry
{
	/**
	 * Cache Entry creation.
	 */
   CacheEntry(String url, String localname)
   {
      _url = url;
      _file_name = localname;
   }
   
   /**
    * Accessor to file name property.
    * @return the file name property.
    */
   public File getFile()
   {
   	  return new File(_file_name);
   }

   public void setLocation(String url) 
   {
   	  if (url == null) throw new NullPointerException("url");
      // The first URL is kept as the origin, so later redirects never overwrite it.
      if (_origin_url == null) _origin_url = _url;
      _url = url;
   }

   public void setExpirationTime(long time)
   {
   	  _expires = time;
   }

   public void setLastModifiedTime(long time)
   {
   	  _last_modified = time;
   }

   public void setHeaders(StatusLine status, HeaderSet headers)
   {
   	  StringBuilder builder = new StringBuilder(256);
   	  // The status line comes first, separated from the headers by CRLF.
   	  builder.append(status);
   	  builder.append("\r\n");
   	  builder.append(headers);
   	  _headers = builder.toString();
   }
   
   public void setCacheEntryType(int type)
   {
   	  _cache_entry_type = type;
   }

   public native void commit() throws CodedSystemException;
      
   private final String _file_name;
   private String _url;
   private String _origin_url = null;
   private String _headers = null;
   /**
    * Both times stay -1 until their setters are called.
    */
   private long _expires = -1;
   private long _last_modified = -1;
   private int _cache_entry_type = 1;
   
   static
   {
   	  // Runs before any instance exists, so commit() is never reached before winInit().
   	  WindowsServices.winInit();
   }
}
