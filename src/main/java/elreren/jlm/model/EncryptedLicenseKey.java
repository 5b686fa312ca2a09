/*
 * Holds a LicenseKey as encrypted bytes. The password constructor serializes the key through an
 * ObjectOutputStream stacked on a CipherOutputStream, using a password-derived PBEWithMD5AndDES
 * key, and keeps the ciphertext. The byte constructor wraps ciphertext obtained elsewhere.
 * DecryptedLicenseKey reverses the process with the same salt and iteration count, and
 * TransientKeyDb stores instances of this class in its map.
 */
package elreren.jlm.model;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EncryptedLicenseKey implements Serializable {
	
	private byte[] _encrypted;
	
	public EncryptedLicenseKey(final byte[] data) {
		_encrypted = data;
	}
	
	public EncryptedLicenseKey(final LicenseKey key, final Password password) throws Exception {
		// placeholder salt; must match the one in DecryptedLicenseKey
		byte[] salt = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		int iterations = 20;

		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterations);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
		SecretKeyFactory keyFactory = SecretKeyFactory
				.getInstance("PBEWithMD5AndDES");

		SecretKey toEncrypt = keyFactory.generateSecret(pbeKeySpec);

		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(Cipher.ENCRYPT_MODE, toEncrypt, paramSpec);

		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		CipherOutputStream out = new CipherOutputStream(outBytes, cipher);
		ObjectOutputStream objOut = new ObjectOutputStream(out);

		objOut.writeObject(key);
		objOut.flush();
		// close has to run before toByteArray because CipherOutputStream writes the final padded
		// block only when closed. Reading outBytes earlier would lose the tail of the ciphertext.
		objOut.close();

		_encrypted = outBytes.toByteArray();
	}

	public byte[] getValue() {
		return _encrypted;
	}
	
	
	/**
	 * Round-trips a new key through encryption and decryption; success shows only as the absence
	 * of a stack trace.
	 */
	public static void main(String args[]) {
		try {
			System.out.println("Creating LicenseKey...");
			LicenseKey key = new LicenseKey("test");
			
			Password password = new Password("password".toCharArray());
			System.out.println("Encrypting LicenseKey...");
			EncryptedLicenseKey ekey = new EncryptedLicenseKey(key, password);
			System.out.println("Decrypting encrypted LicenseKey...");
			DecryptedLicenseKey dkey = new DecryptedLicenseKey(ekey, password);
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
