/*
 * Holds a native handle and reads or sets options on it: each synchronized instance method passes
 * the stored _handle to a matching static native method, which reports failures as IOException.
 * The static initializer calls WindowsServices.winInit() when the class is initialized, so it runs
 * before any native method here is first reached. getMaxConnectionsPerServer chooses an option
 * number by HTTP version and reads it as an int.
 */
package com.dalvinia.windows.inet;

import com.aldelix.win32.WindowsServices;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.windows.WindowsHandle;

import java.io.IOException;

public abstract class InternetHandle
extends WindowsHandle
{
	static
	{
		WindowsServices.winInit();
	}
	
// INTERNAL CONSTRUCTOR
	
	protected InternetHandle( final long hnd )
	{
		super( hnd );
	}

// METHODS
	
	@Override
	public synchronized native void close()
		throws IOException;
	
	public int getMaxConnectionsPerServer( final HttpVersion httpVersion )
		throws IOException
	{
		final int optMaxConns;
		// Only V10 takes the HTTP 1.0 option; any other value, null included, takes the general
		// one.
		if ( httpVersion == HttpVersion.V10 )
		{
			// WinINet option: max connections per HTTP 1.0 server
			optMaxConns = 74;
		}
		else
		{
			// WinINet option: max connections per server
			optMaxConns = 73;
		}
		
		return getIntOption( optMaxConns );
	}
	
	
	/**
	 * Synchronized like close(), so an option call and a close on the same object never overlap.
	 */
	protected synchronized int getIntOption( final int optionType )
		throws IOException
	{
		return getIntOption( _handle, optionType );
	}
	
	protected synchronized long getLongOption( final int optionType )
		throws IOException
	{
		return getLongOption( _handle, optionType );
	}

	protected synchronized void setOption( final int optionType, final String value )
		throws IOException
	{
		setOption( _handle, optionType, value );
	}

	protected synchronized void setOption( final int optionType, final int value )
		throws IOException
	{
		setOption( _handle, optionType, value );
	}

	protected synchronized void setOption( final int optionType )
		throws IOException
	{
		setOption( _handle, optionType );
	}

	protected static native int getIntOption( final long hnd, final int optionType )
		throws IOException;
	
	protected static native long getLongOption( final long hnd, final int optionType )
		throws IOException;

	protected static native void setOption( final long hnd, final int optionType, final String value )
		throws IOException;

	protected static native void setOption( final long hnd, final int optionType, final int value )
		throws IOException;

	/**
	 * Sets an option that takes no value.
	 */
	protected static native void setOption( final long hnd, final int optionType )
		throws IOException;

}
