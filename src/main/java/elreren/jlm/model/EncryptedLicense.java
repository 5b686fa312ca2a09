/*
 * Seals a License with a DES cipher into a serializable SealedObject, so the license can be stored
 * or sent encrypted and later opened with the same EncryptionKey. main runs a round trip: it
 * builds a license from sample properties text, seals it under a freshly generated key, opens it
 * with DecryptedLicense and prints the text.
 */
package elreren.jlm.model;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;

public class EncryptedLicense implements Serializable{
	
	private static final String _EncryptionAlgorithm = "DES";
	private SealedObject _sealedObject;
	
	public static final long serialVersionUID = 7926238924001631624L;

	public EncryptedLicense(License license, EncryptionKey key) throws Exception { 
		try {
			Cipher cipher = Cipher.getInstance(_EncryptionAlgorithm);
			cipher.init(Cipher.ENCRYPT_MODE, key.getValue());
			
			_sealedObject = new SealedObject(license, cipher);

		} catch(Exception e)  {
			e.printStackTrace();
			// Cipher setup or sealing failures print their stack trace and are rethrown as an
			// unchecked RuntimeException carrying only the message.
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public SealedObject getValue() {
		return _sealedObject;
	}
	
	public static void main(String args[]) { 
		try {
			System.out.println("Creating License...");
			License license = new License("p1=one\np2=two\np3=three".getBytes());
			
			System.out.println("Creating random EncryptionKey...");
			EncryptionKey encKey = new EncryptionKey();
			
			System.out.println("Encrypting License...");
			EncryptedLicense encrypted = new EncryptedLicense(license, encKey);
			
			System.out.println("Decrypting EncryptedLicense...");
			DecryptedLicense decrypted = new DecryptedLicense(encrypted, encKey);
			
			System.out.println(new String(decrypted.getValue().getData()));
			
		} catch(Exception e) { 
			e.printStackTrace();
		}
	}
}
