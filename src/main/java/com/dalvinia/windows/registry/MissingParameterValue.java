/*
 * Stands for a parameter that did not exist when captured: the cached value is null, and restoring
 * deletes the named value.
 */
package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.Serializable;

public class MissingParameterValue extends CachedParameterValue<Object> implements Serializable {

	private static final long serialVersionUID = 1L;

	public MissingParameterValue(RegistryReference key, String paramname) {
		super(key, paramname);
	}

	@Override
	public Object getCachedValue() {
		return null;
	}

	/**
	 * Removes whatever value was written under this name since capture.
	 */
	@Override
	protected void restoreValue(RegistryKey key) throws IOException {
		key.deleteValue(_param_name);
	}

}
