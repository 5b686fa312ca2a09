/*
 * In-memory KeyDbAdapter that maps each key name to an EncryptedLicenseKey. add encrypts on the
 * way in and get decrypts on the way out, both with _password, so reading a key back needs the
 * password it was stored with. save and close do nothing here, so entries live only as long as the
 * object. SerializedKeyDb extends this class and sets _keys and _password itself.
 */
package elreren.jlm.db;

import java.util.HashMap;
import java.util.Map;

import elreren.jlm.model.DecryptedLicenseKey;
import elreren.jlm.model.EncryptedLicenseKey;
import elreren.jlm.model.LicenseKey;
import elreren.jlm.model.Password;

public class TransientKeyDb implements KeyDbAdapter {

	protected Map _keys;
	protected Password _password;

	public TransientKeyDb() {
		_keys = new HashMap();
		_password = new Password("password".toCharArray());
	}

	public void add(LicenseKey key) throws KeyDbException {

		try {
			EncryptedLicenseKey encrypted = new EncryptedLicenseKey(key, _password);
			// put overwrites, so adding a key under an existing name replaces the earlier entry.
			_keys.put(key.getName(), encrypted);

		} catch (Throwable t) {
			t.printStackTrace();
			throw new KeyDbException(t.getMessage());
		}
	}

	public void remove(final String name) throws KeyDbException {

		// get runs first, so a missing name raises its KeyDbException from get, and an entry that
		// fails to decrypt is not removed.
		LicenseKey key = get(name);

		if (key != null) {
			_keys.remove(name);
		} else {
			throw new KeyDbException("A LicenseKey with the name \"" + name
					+ "\" was not found!");
		}
	}

	public LicenseKey get(final String name) throws KeyDbException {
		try {
			EncryptedLicenseKey encrypted = (EncryptedLicenseKey) _keys
					.get(name);

			if (encrypted == null) {
				throw new KeyDbException("A LicenseKey with the name \"" + name
						+ "\" was not found!");
			}

			DecryptedLicenseKey decrypted = new DecryptedLicenseKey(encrypted,
					_password);

			return decrypted.getValue();
		} catch (Throwable t) {
			t.printStackTrace();
			throw new KeyDbException(t.getMessage());
		}
	}

	public boolean keyExists(final String name) throws KeyDbException {
		return _keys.get(name) != null;
	}

	public void save() throws KeyDbException {

	}

	public void close() throws KeyDbException {

	}
}
