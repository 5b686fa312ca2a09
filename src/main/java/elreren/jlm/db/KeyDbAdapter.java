package elreren.jlm.db;

import elreren.jlm.model.LicenseKey;

/**
 * The storage behind a KeyDb: holds license keys by name.
 */
public interface KeyDbAdapter {

	public void add(LicenseKey key) throws KeyDbException;

	public void remove(final String name) throws KeyDbException;

	public LicenseKey get(final String name) throws KeyDbException;

	public boolean keyExists(final String name) throws KeyDbException;

	public void save() throws KeyDbException;

	public void close() throws KeyDbException;
}
