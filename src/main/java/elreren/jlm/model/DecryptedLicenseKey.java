/*
 * Reverses EncryptedLicenseKey, all inside the constructor. It derives a PBEWithMD5AndDES key from
 * the password, decrypts the stored bytes through a CipherInputStream and deserializes the
 * LicenseKey they contain. A different password produces a different key, so decryption or
 * deserialization then ends in an exception.
 */
package elreren.jlm.model;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class DecryptedLicenseKey {

	private LicenseKey _decrypted;

	public DecryptedLicenseKey(EncryptedLicenseKey encrypted, Password password) throws Exception {
		// placeholder salt; must match the one in EncryptedLicenseKey
		byte[] salt = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		// The iteration count feeds the key derivation, so it has to equal the 20 used in
		// EncryptedLicenseKey.
		int iterations = 20;

		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterations);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");

		SecretKey key = keyFactory.generateSecret(pbeKeySpec);

		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

		ByteArrayInputStream encBytes = new ByteArrayInputStream(encrypted
				.getValue());
		CipherInputStream in = new CipherInputStream(encBytes, cipher);
		ObjectInputStream objIn = new ObjectInputStream(in);

		// The cast expects the decrypted stream to hold a LicenseKey; any other object throws
		// ClassCastException.
		_decrypted = (LicenseKey) objIn.readObject();
		objIn.close();
	}

	public LicenseKey getValue() {
		return _decrypted;
	}
}
