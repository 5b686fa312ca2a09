/*
 * References a predefined root key by handle; openKey wraps the stored handle in a new
 * RegistryRoot without a native call, ignoring the security flags.
 */
package com.dalvinia.windows.registry;

public final class RootReference implements RegistryReference {

	private final long _handle;

	/**
	 * The mask widens without sign extension: int 0x80000001 stays long 0x80000001, not
	 * 0xFFFFFFFF80000001.
	 */
	public RootReference(int handle) {
		this(handle & 0x00000000FFFFFFFFL);
	}

	RootReference(long handle) {
		_handle = handle;
	}

	private static final long serialVersionUID = 743591505061041046L;

	@Override
	public RegistryRoot openKey(int security) {
		return new RegistryRoot(_handle);
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ ((int)_handle);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof RootReference) && _handle == ((RootReference)o)._handle;
	}
}
