package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.IStream;

/**
 * IPersistStream implemented in Java.
 */
public interface PersistStream extends Persist
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Persist.DEFINITION, "{00000109-0000-0000-C000-000000000046}", 0, 1, 2, 1); //$NON-NLS-1$

	boolean IsDirty();

	int Load(IStream pStm);

	int Save(IStream pStm, boolean fClearDirty);

	/**
	 * @throws UnsupportedOperationException when the size is not known
	 */
	long GetSizeMax();
}
