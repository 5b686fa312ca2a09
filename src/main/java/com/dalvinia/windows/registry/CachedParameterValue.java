package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * Represents a registry key location for which a value can be stored, as well as a proxy
 * object for a value that can be returned to its original undefined (including non-existent)
 * state.
 */
public abstract class CachedParameterValue<J> implements Serializable {

	protected final String _param_name;

	/** A strong reference to be used for getting the key for this entry. */
	protected final RegistryReference _reference;

	private static final long serialVersionUID = 1L;

	public CachedParameterValue(RegistryReference key, String paramname) {
		// Both arguments are required. Null values are reserved for MissingParameterValue through
		// getCachedValue.
		if (key == null) throw new NullPointerException("key");

		_reference = key;

		if (paramname == null) throw new NullPointerException("parameter name");
		_param_name = paramname;
	}

	/**
	 * Returns the name of the parameter for this value.
	 */
	public String getParameterName() {
		return _param_name;
	}

	/**
	 * Returns the value that is cached in this object which will be restored to the key (if it
	 * is modified) by calling the <code>restoreValue()</code> method, or <code>null</code> if
	 * the registry entry is missing.
	 */
	public abstract J getCachedValue();

	/**
	 * Opens the key for writing only and closes it in the finally block, even when the restore
	 * throws.
	 */
	public void restoreValue() throws IOException {
		RegistryKey key = _reference.openKey(RegistryKey.KEY_SET_VALUE);
		try {
			restoreValue(key);
		}
		finally {
			key.close();
		}
	}

	protected abstract void restoreValue(RegistryKey key) throws IOException;

	/**
	 * Reads a value stored in a registry sub key, with the assumption that it might be
	 * overwritten and needs to be restored. If the value does not exist this method returns
	 * a placeholder object that will delete a value of that name in the restoreValue(key)
	 * method.
	 */
	public static CachedParameterValue<?> captureValue(
		RegistryReference ref, RegistryKey key, String param, RegistryType<?> type_hint)
		throws IOException
	{
		// A type mismatch retries with the type actually stored, taken from the exception. An
		// absent value yields a placeholder that deletes the name on restore. An unknown stored
		// type ends the loop, because fromNativeType throws from inside the catch block.
		while(true) {
			try {
				return StandardCachedParameterValue.readAndCaptureStoredValue(ref, key, param, type_hint);
			}
			catch(InvalidRegistryTypeException irte) {
				type_hint = RegistryType.fromNativeType(irte.TYPE);
			}
			catch(NoSuchElementException nsee) {
				return new MissingParameterValue(ref, param);
			}
		}
	}
}
