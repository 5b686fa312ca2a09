/*
 * Serializable holder for a DES SecretKey, either generated fresh or supplied by the caller.
 * LicenseKey keeps one, and EncryptedLicense uses its value to seal a License.
 */
package elreren.jlm.model;

import java.io.Serializable;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class EncryptionKey implements Serializable {
	private SecretKey _key;

	public static final long serialVersionUID = 8650419651125460957L;
	
	public EncryptionKey() {
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("DES");
			keyGen.init(56);
			_key = keyGen.generateKey();

		} catch (Exception e) {
			// If generation fails, the trace is printed and _key stays null, so getValue then
			// returns null.
			e.printStackTrace();
		}
	}
	
	public EncryptionKey(String encryptedString) {
		
		
	}

	public EncryptionKey(SecretKey key) {
		_key = key;
	}

	public SecretKey getValue() {
		return _key;
	}

	public static void main(String args[]) {
		try {
			EncryptionKey ek = new EncryptionKey();
			System.out.println(ek.getValue().getAlgorithm());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
