package com.dalvinia.windows.registry;

import com.aldelix.win32.WindowsServices;
import com.dalvinia.windows.security.AccessToken;

import java.io.IOException;

/**
 * Provides implementation for static keys and allows users to connect to remote keys
 * using their computer name.
 */
public final class RegistryRoot extends RegistryKey {

	/**
	 * Wraps one of the fixed root handles below, or one carried by a RootReference.
	 */
	RegistryRoot(long handle) {
		super(handle);
	}

	/**
	 * This is a bit of a misnomer, as closing a RegistryRoot instance has no effect.
	 */
	@Override
	public void close() {
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by handle, so a root rebuilt by RootReference.openKey equals the matching
		// constant.
		return (obj instanceof RegistryRoot) && ((RegistryRoot)obj)._handle == _handle;
	}

	@Override
	public int hashCode() {
		// The cast keeps the low 32 bits. For example, 0x80000001L hashes to -2147483647.
		return (int)_handle;
	}

	public RootReference createReference() {
		return new RootReference(_handle);
	}

	public native RegistryKey connectRemoteKey(String remoteName) throws IOException;

	/**
	 * Opens the key of the current user.
	 */
	public static native RegistryKey openRegistryCurrentUser(int security) throws IOException;

	/**
	 * Opens a sub key of the current user registry, and closes the reference to
	 * HKEY_CURRENT_USER before returning.
	 * @param subkey Not null.
	 * @param security Security flags masking the <code>KEY_*</code> constants in the opened sub key.
	 */
	public static RegistryKey openRegistryCurrentUserSubKey(String subkey, int security)
		throws IOException
	{
		// 0x20000: read access rights on the parent key
		RegistryKey hkcu = openRegistryCurrentUser(131072);
		// Only the parent handle is closed here. The caller owns the returned sub key.
		try {
			return hkcu.openSubKey(subkey, security);
		}
		finally {
			hkcu.close();
		}
	}

	public static native RegistryKey openRegistryUserClassesRoot(AccessToken token, int security)
		throws IOException;

	/**
	 * Constants are created during static initialization, before the winInit call below.
	 */
	public static final RegistryRoot HKEY_CLASSES_ROOT = new RegistryRoot(0x80000000L);
	public static final RegistryRoot HKEY_CURRENT_CONFIG = new RegistryRoot(0x80000005L);
	public static final RegistryRoot HKEY_CURRENT_USER = new RegistryRoot(0x80000001L);
	public static final RegistryRoot HKEY_DYN_DATA = new RegistryRoot(0x80000006L);
	public static final RegistryRoot HKEY_LOCAL_MACHINE = new RegistryRoot(0x80000002L);
	public static final RegistryRoot HKEY_PERFORMANCE_DATA = new RegistryRoot(0x80000004L);
	public static final RegistryRoot HKEY_PERFORMANCE_NLSTEXT = new RegistryRoot(0x80000060L);
	public static final RegistryRoot HKEY_PERFORMANCE_TEXT = new RegistryRoot(0x80000050L);
	public static final RegistryRoot HKEY_USERS = new RegistryRoot(0x80000003L);

	static {
		// Runs once at class initialization, which happens before any static native method of this
		// class can run.
		WindowsServices.winInit();
	}
}
