package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.Serializable;

/**
 * A serializable way to reach a registry key again: the key is opened on demand rather than
 * held open. The caller closes each key it opens.
 */
public interface RegistryReference extends Serializable {

	/**
	 * Opens the referenced key.
	 * @param security the access rights requested, such as RegistryKey.KEY_SET_VALUE
	 */
	RegistryKey openKey(int security) throws IOException;
}
