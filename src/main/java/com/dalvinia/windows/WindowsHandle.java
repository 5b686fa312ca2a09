package com.dalvinia.windows;

import java.io.IOException;

/**
 * Owns a native handle value that is never zero when constructed.
 */
public abstract class WindowsHandle
{
	// Access rights constants
	protected static final int DELETE = 0x00010000;
	protected static final int READ_CONTROL = 0x00020000;
	protected static final int WRITE_DAC = 0x00040000;
	protected static final int WRITE_OWNER = 0x00080000;
	protected static final int SYNCHRONIZE = 0x00100000;
	/**
	 * Equals DELETE | READ_CONTROL | WRITE_DAC | WRITE_OWNER. STANDARD_RIGHTS_ALL adds
	 * SYNCHRONIZE: 0x000F0000 | 0x00100000 = 0x001F0000.
	 */
	public static final int STANDARD_RIGHTS_REQUIRED = 0x000F0000;
	public static final int STANDARD_RIGHTS_READ = READ_CONTROL;
	public static final int STANDARD_RIGHTS_WRITE = READ_CONTROL;
	public static final int STANDARD_RIGHTS_EXECUTE = READ_CONTROL;
	public static final int STANDARD_RIGHTS_ALL = 0x001F0000;
	
	protected long _handle;
	
// INTERNAL CONSTRUCTOR
	
	protected WindowsHandle( final long hnd )
	{
		super();
		// A zero handle is rejected here.
		if ( hnd == 0 )
		{
			throw new NullPointerException();
		}
		_handle = hnd;
	}

	/**
	 * A handle of 0, which the native calls take as the process-wide default, as WinInet does for
	 * its global options.
	 */
	protected WindowsHandle()
	{
		super();
	}

// METHODS
	
	public synchronized native void close()
		throws IOException;

	protected void finalize()
		throws Throwable
	{
		close();

		super.finalize();
	}

}
