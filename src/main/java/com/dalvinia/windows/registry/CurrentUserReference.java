/*
 * Supplies a RegistryReference whose openKey opens the current user's root key natively with the
 * requested security flags; all instances are interchangeable.
 */
package com.dalvinia.windows.registry;

import java.io.IOException;

public final class CurrentUserReference implements RegistryReference {

	private static final long serialVersionUID = -7257126416186038796L;

	@Override
	public RegistryKey openKey(int security) throws IOException {
		return RegistryRoot.openRegistryCurrentUser(security);
	}

	/**
	 * Built only from the class, so every instance hashes alike, in line with equals.
	 */
	@Override
	public int hashCode() {
		return Integer.rotateLeft(getClass().hashCode(), 1);
	}

	@Override
	public boolean equals(Object o) {
		// There can only be one.
		return (o instanceof CurrentUserReference);
	}
}
