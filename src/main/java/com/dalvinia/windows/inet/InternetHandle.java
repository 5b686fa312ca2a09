/*
 * Wraps a WinInet handle behind typed queries and settings. Public helpers choose a numeric option
 * code and pass it to native getIntOption or setOption. The native methods are synchronized on the
 * instance, so calls on one handle run one at a time. The static block calls winInit before
 * building GLOBAL_HANDLE.
 */
package com.dalvinia.windows.inet;

import com.aldelix.browser.ConnectionOption;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.windows.WindowsHandle;

import java.io.IOException;

public class InternetHandle extends WindowsHandle
{
		
    /**
     * Created once, in the static block, with the no-argument constructor.
     */
    public static final InternetHandle GLOBAL_HANDLE;

	public int getMaxConnectionsPerServer(HttpVersion version)
		throws IOException
	{
	    // WinInet option codes: 73 for HTTP/1.1 servers, 74 for HTTP/1.0 servers
	    int optionCode = 73;
	    // Any other version, including null, keeps code 73, because the comparison is by
	    // reference.
	    if (version == HttpVersion.V10) {
	        optionCode = 74;
	    }
	    return getIntOption(optionCode);
	}
	
	public int getConnectRetries()
		throws IOException
	{
		// WinInet option code for the number of connection attempts
		return getIntOption(3);
	}
	
	public void notifySettingsChanged()
		throws IOException
	{
		// WinInet option code signalling that the settings have changed
		setOption(39);
	}

	public synchronized native void close()
  	  throws IOException;
	
	protected synchronized native int getIntOption(int name)
  	  throws IOException;
	
	protected synchronized native long getLongOption(int name)
  	  throws IOException;

	protected synchronized native void setOption(int name, String value)
  	  throws IOException;

	protected synchronized native void setOption(int name, int value)
  	  throws IOException;

	protected synchronized native void setOption(int name)
  	  throws IOException;

	public synchronized native void queryConnectionOptions(String connName,
			ConnectionOption<?>[] options) 
	  throws IOException;

	public synchronized native void setConnectionOptions(String connName,
			ConnectionOption<?>[] options) 
		throws IOException;
	
	protected InternetHandle(long handle) 
	{
		super(handle);
	}

	protected InternetHandle() {}
	
	static
	{
        WindowsServices.winInit();
		// Built only after winInit has run above.
		GLOBAL_HANDLE = new InternetHandle();
	}
}
