package elreren.crypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password based encryption of strings, used to hide the properties that
 * LicenseGenerator writes into a class made from a LicenseTemplate.
 * The encrypted form is a string of chars 0-255, one per byte: the 8 byte
 * salt followed by the cipher text of the UTF-8 bytes of the plain text.
 */
public class Cypher {

	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private static final int SALT_LENGTH = 8;
	private static final int ITERATIONS = 20;
	private static final char[] PASSPHRASE = Cypher.class.getName().toCharArray();

	private static Cipher createCipher(int mode, byte[] salt) throws GeneralSecurityException {
		SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(PASSPHRASE));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, key, new PBEParameterSpec(salt, ITERATIONS));
		return cipher;
	}

	public static class Encryptor {

		public String encrypt(String plain) throws IOException {
			try {
				byte[] salt = new byte[SALT_LENGTH];
				new SecureRandom().nextBytes(salt);
				byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE, salt).doFinal(plain.getBytes(StandardCharsets.UTF_8));
				byte[] all = new byte[salt.length + encrypted.length];
				System.arraycopy(salt, 0, all, 0, salt.length);
				System.arraycopy(encrypted, 0, all, salt.length, encrypted.length);
				return new String(all, StandardCharsets.ISO_8859_1);
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot encrypt: " + e.getMessage(), e);
			}
		}
	}

	public static class Decryptor {

		public String decrypt(String encrypted) throws IOException {
			byte[] all = encrypted.getBytes(StandardCharsets.ISO_8859_1);
			if (all.length <= SALT_LENGTH) {
				throw new IOException("Not an encrypted string");
			}
			try {
				byte[] salt = new byte[SALT_LENGTH];
				System.arraycopy(all, 0, salt, 0, SALT_LENGTH);
				byte[] plain = createCipher(Cipher.DECRYPT_MODE, salt).doFinal(all, SALT_LENGTH, all.length - SALT_LENGTH);
				return new String(plain, StandardCharsets.UTF_8);
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot decrypt: " + e.getMessage(), e);
			}
		}
	}
}
