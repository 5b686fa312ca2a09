package com.dalvinia.com.server;

import com.dalvinia.com.LPLONG;

import org.eclipse.swt.internal.ole.win32.STATSTG;

/**
 * IStream implemented in Java.
 */
public interface Stream extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{0000000c-0000-0000-C000-000000000046}", 3, 3, 4, 2, 5, 1, 0, 5, 5, 2, 1); //$NON-NLS-1$

	int Read(int pv, int cb, LPLONG pcbRead);

	int Write(int pv, int cb, LPLONG pcbWritten);

	int Commit(int grfCommitFlags);

	int Revert();

	/**
	 * @return the statistics, or null when not offered
	 */
	STATSTG Stat(int grfStatFlag);

	/**
	 * @return a new stream on the same data, or null when not offered
	 */
	Stream Clone();
}
