package elreren.jlm.model;

/**
 * Opens an EncryptedLicense with the EncryptionKey it was sealed with.
 */
public class DecryptedLicense {

	private License _decrypted;

	public DecryptedLicense(EncryptedLicense encrypted, EncryptionKey key) throws Exception {
		_decrypted = (License) encrypted.getValue().getObject(key.getValue());
	}

	public License getValue() {
		return _decrypted;
	}
}
